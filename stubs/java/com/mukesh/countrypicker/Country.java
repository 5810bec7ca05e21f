// Stand-in for com.mukesh:country-picker (not served here): one country with its ISO code, English
// name and dial code ("+254"). No flag art ships here, so flag is -1 (no drawable).
package com.mukesh.countrypicker;

public class Country {

    private String code;
    private String name;
    private String dialCode;
    private int flag = -1;

    public Country() {
    }

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Country && code != null && code.equals(((Country) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
