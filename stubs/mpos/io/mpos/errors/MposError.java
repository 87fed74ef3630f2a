// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.errors;

public interface MposError {

    ErrorType getErrorType();

    /**
     * Text for the user.
     */
    String getInfo();

    /**
     * Text for the developer, with the cause.
     */
    String getDeveloperInfo();
}
