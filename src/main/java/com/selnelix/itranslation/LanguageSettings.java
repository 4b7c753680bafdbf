/*
 * Immutable row data for the app-language list: a flag drawable, the language's name in itself and
 * in the current UI language, and the tag passed to Locale.forLanguageTag.
 */
package com.selnelix.itranslation;

public class LanguageSettings {
    private int picId;
    private String nativeName;
    private String localizedName;
    /**
     * A language tag such as "zh-CN" or "en".
     */
    private String languageTag;


    public LanguageSettings(int picId,String nativeName,String localizedName,String languageTag){
        this.picId=picId;
        this.nativeName=nativeName;
        this.localizedName=localizedName;
        this.languageTag=languageTag;
    }

    public int getPicId() {
        return picId;
    }

    public String getNativeName() {
        return nativeName;
    }

    public String getLocalizedName() {
        return localizedName;
    }
    public String getLanguageTag(){ return  languageTag;}

}
