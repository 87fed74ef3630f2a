// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.platform;

/**
 * Runs listener calls where the integrator expects them.
 */
public interface EventDispatcher {

    void fire(Runnable runnable);
}
