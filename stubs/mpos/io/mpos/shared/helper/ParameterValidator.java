// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.helper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.util.List;

/**
 * Checks the arguments of a public SDK call; names holds the parameter names in the same order.
 */
public class ParameterValidator {

    /**
     * Throws PARAMETER_INVALID for the first null value.
     */
    public static void checkNull(List<Object> values, List<String> names) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, names.get(i) + " must not be null");
            }
        }
    }

    /**
     * Throws PARAMETER_INVALID for the first null or empty value.
     */
    public static void checkNullOrEmpty(List<String> values, List<String> names) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null || values.get(i).length() == 0) {
                throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, names.get(i) + " must not be null or empty");
            }
        }
    }
}
