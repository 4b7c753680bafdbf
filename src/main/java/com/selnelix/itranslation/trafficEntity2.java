/*
 * Carries one of the user's own packages for the traffic screen, with every value already turned
 * into the text to show. Fields are filled through setters and read back by getters one at a time;
 * the class does no parsing, checking or formatting of its own. Nothing is final, so a row can be
 * refilled in place.
 */
package com.selnelix.itranslation;

/**
 * One of the user's own packages on the traffic screen; every field holds the text shown.
 */
public class trafficEntity2 {

    /**
     * 用户套餐编号
     */
    private String ID;

    /**
     * 到期时间
     */
    private String dueTime;

    /**
     * 剩余量
     */
    private String residue;

    /**
     * 状态
     */
    private String status;

    /**
     * 套餐名称
     */
    private String name;

    /**
     * 类型
     */
    private String type;

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getDueTime() {
        return dueTime;
    }

    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    public String getResidue() {
        return residue;
    }

    public void setResidue(String residue) {
        this.residue = residue;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
