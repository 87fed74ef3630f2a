/*
 * Finer DCC outcome that separates refusal by the shopper from server-side and client-side query
 * errors.
 */
package io.mpos.transactions;

public enum DccStatusDetails {

    NOT_AVAILABLE,
    APPLIED,
    NOT_APPLIED,
    NOT_APPLIED_BY_SHOPPER,
    ERROR_DCC_QUERY_SERVER,
    ERROR_DCC_QUERY_CLIENT;
}
