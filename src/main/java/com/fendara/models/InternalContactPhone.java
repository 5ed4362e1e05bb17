package com.fendara.models;

/**
 * One phone entry of a contact; type is stored exactly as given.
 */
public class InternalContactPhone {

    public String number;

    public String type;

    public InternalContactPhone(String number, String type) {
        this.number = number;
        this.type = type;
    }
}
