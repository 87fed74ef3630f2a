// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Result of an operation of source that yields a result of type R.
 */
public interface GenericOperationSuccessFailureListener<S, R> {

    void onOperationSuccess(S source, R result);

    void onOperationFailure(S source, MposError error);
}
