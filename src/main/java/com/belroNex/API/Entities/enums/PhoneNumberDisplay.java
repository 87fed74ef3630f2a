/*
 * Which phone number to show, if any, decoded from an integer index. Values of 4 or more fall back
 * to CustomerPhoneNumber.
 */
package com.belroNex.API.Entities.enums;

public enum PhoneNumberDisplay {
    CustomerPhoneNumber,
    BasePhoneNumber,
    DirectConnectNumber,
    NoNumber;

    public static PhoneNumberDisplay getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return CustomerPhoneNumber;
    }
}
