// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

/**
 * What a card reader reports about itself.
 */
public interface AccessoryDetails {

    String getType();

    String getSerialNumber();

    String getSoftwareVersion();

    String getOsVersion();
}
