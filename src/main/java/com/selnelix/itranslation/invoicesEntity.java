/*
 * Serializable record for one invoice title: name, tax number, email, address, phone, bank and
 * bank account, plus a flag marking the user's default title. Each field has a matching getter and
 * setter with no checks, so any value, including null, is stored as given.
 */
package com.selnelix.itranslation;

import java.io.Serializable;

public class invoicesEntity implements Serializable {

    /**
     * 抬头名称
     */
    private String title;

    /**
     * 税号
     */
    private String taxNum;

    /**
     * 接收邮箱
     */
    private String email;

    /**
     * 收件地址
     */
    private String Address;

    /**
     * 联系电话
     */
    private String Tel;

    /**
     * 开户行
     */
    private String Bank;

    /**
     * 银行账卡号
     */
    private String bankNum;
    /**
     * True for the title chosen as default. invoiceTitleActivity clears it on all other entries
     * when a new default is saved, and highlights it in the list.
     */
    private boolean defaultSetting;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getBank() {
        return Bank;
    }

    public void setBank(String bank) {
        Bank = bank;
    }

    public String getBankNum() {
        return bankNum;
    }

    public void setBankNum(String bankNum) {
        this.bankNum = bankNum;
    }

    public boolean getDefaultSetting() {
        return defaultSetting;
    }

    public void setDefaultSetting(boolean defaultSetting) {
        this.defaultSetting = defaultSetting;
    }

    /**
     * Leaves every string null and defaultSetting false; callers fill in the fields through the
     * setters.
     */
    public invoicesEntity() {

    }

    public invoicesEntity(String title, String taxNum, String email, String address, String tel, String bank, String bankNum, boolean defaultSetting) {
        this.title = title;
        this.taxNum = taxNum;
        this.email = email;
        Address = address;
        Tel = tel;
        Bank = bank;
        this.bankNum = bankNum;
        this.defaultSetting = defaultSetting;
    }
}
