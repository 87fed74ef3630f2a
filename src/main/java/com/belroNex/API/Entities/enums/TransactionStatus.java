package com.belroNex.API.Entities.enums;

public enum TransactionStatus {
    /**
     * Fallback when the status name is not recognised
     */
    NONE,
    AUTHORIZED,
    SUCCESSFUL,
    FAILED,
    EXPIRED;

    /**
     * Matching is exact and case-sensitive. A null or unknown name makes valueOf throw, and that
     * exception is caught to give NONE.
     */
    public static TransactionStatus fromValue(String statusName) {
        try {
            return valueOf(statusName);
        } catch (Exception e) {
            return TransactionStatus.NONE;
        }
    }
}
