// Stand-in for the region picker library's DistrictBean (com.lljjcoder), which no registry serves; written from the
// app's callers.
package com.lljjcoder.bean;

public class DistrictBean {
    private final String name;

    public DistrictBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
