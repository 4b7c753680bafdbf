package com.selnelix.itranslation;

/**
 * One order (write-invoice screen) or one invoice (records screen); fields hold the text shown.
 */
public class writeInvoicesEntity {

    /**
     * 金额, with its label prefix
     */
    private String price;

    /**
     * 购买时间
     */
    private String buyingTime;

    /**
     * 订单号或发票号
     */
    private String id;

    /**
     * 发票类型
     */
    private String type;

    /**
     * 发票状态
     */
    private String status;

    /**
     * ticked on the write-invoice screen
     */
    private boolean isChecked;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuyingTime() {
        return buyingTime;
    }

    public void setBuyingTime(String buyingTime) {
        this.buyingTime = buyingTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
