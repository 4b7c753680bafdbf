package com.selnelix.itranslation;

public class LanguageSettings {
    private int picId;
    private String lan1;
    private String lan2;
    private String enlan;


    public LanguageSettings(int picId,String lan1,String lan2,String enlan){
        this.picId=picId;
        this.lan1=lan1;
        this.lan2=lan2;
        this.enlan=enlan;
    }

    public int getPicId() {
        return picId;
    }

    public String getLan1() {
        return lan1;
    }

    public String getLan2() {
        return lan2;
    }
    public String getEnlan(){ return  enlan;}

}
