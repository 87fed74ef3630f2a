// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public interface PrintingProcessListener {

    void onStatusChanged(PrintingProcess process, PrintingProcessDetails details);

    void onCompleted(PrintingProcess process, PrintingProcessDetails details);
}
