package com.belroNex.Util.PIM.belroNex;

import com.belroNex.Util.PIM.belroNexPaymentData;

/**
 * Callbacks from the belroNex PIM protocol into the driver client. Each method handles one kind of
 * message the PIM sends.
 */
public interface IiCabbiPIMCommandListener {
    /**Send request to the driver app passed in and treat it exactly like a request from the dispatcher.**/
    void request(String requestData);

    /**Send email receipt request from the PIM back to the driver client to send out to the server.**/
    void email(int paymentId, String emailAddress);

    /**Send payment data from the PIM back to the driver client to send out to the server.**/
    void payment(belroNexPaymentData paymentData);

    /**Send signature data from the PIM back to the driver client to send out to the server as a form of a Base64 encoded byte array.**/
    void signature(int paymentId, byte[] signatureData);

    /**Send a command to the driver client to start panic procedure or acknowledge a received panic**/
    void panic();

    /**Handles obtaining meta data values from the driver client**/
    void get(String key, String value);
}
