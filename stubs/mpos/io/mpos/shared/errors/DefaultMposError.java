// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.errors;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;

/**
 * The info starts as the error type's text; the developer info is the text given, or the type.
 */
public class DefaultMposError implements MposError {

    private final ErrorType mErrorType;
    private String mInfo;
    private final String mDeveloperInfo;

    public DefaultMposError(ErrorType errorType) {
        this(errorType, errorType.name());
    }

    public DefaultMposError(ErrorType errorType, String developerInfo) {
        mErrorType = errorType;
        mInfo = errorType.getKey();
        mDeveloperInfo = developerInfo;
    }

    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    @Override
    public String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public String toString() {
        return "DefaultMposError{type=" + mErrorType + ", info=" + mInfo + ", developerInfo=" + mDeveloperInfo + "}";
    }
}
