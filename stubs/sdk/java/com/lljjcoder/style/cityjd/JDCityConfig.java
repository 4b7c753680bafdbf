// Stand-in for the region picker library's JDCityConfig (com.lljjcoder), which no registry serves; written from
// the app's callers. The stand-in picker always shows province, city and district.
package com.lljjcoder.style.cityjd;

public class JDCityConfig {
    public enum ShowType { PRO_CITY_DIS }

    private ShowType showType = ShowType.PRO_CITY_DIS;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public static class Builder {
        public JDCityConfig build() {
            return new JDCityConfig();
        }
    }
}
