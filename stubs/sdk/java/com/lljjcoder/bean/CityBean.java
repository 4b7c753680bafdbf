// Stand-in for the region picker library's CityBean (com.lljjcoder), which no registry serves; written from the
// app's callers.
package com.lljjcoder.bean;

public class CityBean {
    private final String name;

    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
