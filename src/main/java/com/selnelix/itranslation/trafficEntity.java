package com.selnelix.itranslation;

/**
 * One row of the free or paid package lists; every field holds the text shown.
 */
public class trafficEntity {

    /**
     * 套餐名称
     */
    private String name;

    /**
     * 有效期与字符数
     */
    private String dueTime;

    /**
     * 价格
     */
    private String price;

    /**
     * 按钮文字
     */
    private String buy;

    /**
     * 套餐 id (free packages only)
     */
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDueTime() {
        return dueTime;
    }

    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuy() {
        return buy;
    }

    public void setBuy(String buy) {
        this.buy = buy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
