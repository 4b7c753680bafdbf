// Stand-in for the region picker library's ProvinceBean (com.lljjcoder), which no registry serves; written from the
// app's callers.
package com.lljjcoder.bean;

public class ProvinceBean {
    private final String name;

    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
