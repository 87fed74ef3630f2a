// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

/**
 * The kind of card reader.
 */
public enum AccessoryFamily {
    MIURA_MPI
}
