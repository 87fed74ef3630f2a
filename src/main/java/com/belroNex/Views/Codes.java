package com.belroNex.Views;

/**
 * Shared request and result codes. LOGIN_REQUEST and OK both have the value 1.
 */
public class Codes {

    /**
     * Login the user
     *
     */
    static public final int LOGIN_REQUEST = 1;

    /**
     * User cancelled the action
     *
     */
    static public final int Cancel = 0;

    /**
     *
     * User OK'd the action
     */
    static public final int OK = 1;
}
