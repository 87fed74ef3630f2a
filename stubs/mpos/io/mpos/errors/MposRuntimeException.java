// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.errors;

import io.mpos.shared.errors.DefaultMposError;

public class MposRuntimeException extends RuntimeException {

    private final MposError mError;

    public MposRuntimeException(MposError error) {
        super(error.getDeveloperInfo());
        mError = error;
    }

    public MposRuntimeException(ErrorType errorType, String developerInfo) {
        this(new DefaultMposError(errorType, developerInfo));
    }

    public MposError getError() {
        return mError;
    }
}
