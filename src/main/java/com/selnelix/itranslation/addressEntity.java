package com.selnelix.itranslation;

import java.io.Serializable;

/**
 * One mailing address, Serializable so FileService can keep the list in addr.dat.
 */
public class addressEntity implements Serializable {

    /**
     * 所在地区
     */
    private String address1;

    /**
     * 详细地址
     */
    private String address2;

    /**
     * 收件人
     */
    private String name;

    /**
     * 联系电话
     */
    private String tel;

    /**
     * At most one saved entry has this set; addressActivity clears it on the others.
     */
    private boolean defaultSetting;

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public boolean getDefaultSetting() {
        return defaultSetting;
    }

    public void setDefaultSetting(boolean defaultSetting) {
        this.defaultSetting = defaultSetting;
    }
}
