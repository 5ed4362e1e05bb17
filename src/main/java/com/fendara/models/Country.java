package com.fendara.models;

/**
 * A country of the phone dialog's wheel: its ISO 3166 alpha-2 code and its display name.
 */
public class Country {

    private String code;

    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
