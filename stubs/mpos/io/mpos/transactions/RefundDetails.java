// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

/**
 * Whether and how a transaction can be refunded.
 */
public interface RefundDetails {
}
