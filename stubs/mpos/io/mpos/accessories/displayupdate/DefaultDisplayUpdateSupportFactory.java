// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.displayupdate;

/**
 * Gives the typed view of the data that comes with a display update.
 */
public class DefaultDisplayUpdateSupportFactory {

    /**
     * For a display update of type PIN.
     */
    public PinDisplayUpdateSupport createPINDisplayUpdateSupport(DisplayUpdateSupport support) {
        return (PinDisplayUpdateSupport) support;
    }
}
