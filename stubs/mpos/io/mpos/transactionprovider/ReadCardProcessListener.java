// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public interface ReadCardProcessListener {

    void onStatusChanged(CardProcess process, CardProcessDetails details);

    void onCompleted(CardProcess process, CardProcessDetails details);
}
