// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions;

import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;

import java.util.EnumSet;
import java.util.List;

/**
 * Whether and how a transaction can be refunded, and the refunds made on it.
 */
public class DefaultRefundDetails implements RefundDetails {

    private RefundDetailsStatus mRefundDetailsStatus;
    private EnumSet<RefundDetailsProcess> mRefundDetailsProcesses;
    private List<DefaultRefundTransaction> mRefundTransactions;

    public void setRefundDetailsStatus(RefundDetailsStatus refundDetailsStatus) {
        mRefundDetailsStatus = refundDetailsStatus;
    }

    public void setRefundDetailsProcesses(EnumSet<RefundDetailsProcess> refundDetailsProcesses) {
        mRefundDetailsProcesses = refundDetailsProcesses;
    }

    public void setRefundTransactions(List<DefaultRefundTransaction> refundTransactions) {
        mRefundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "RefundDetails{status=" + mRefundDetailsStatus + ", processes=" + mRefundDetailsProcesses + ", refunds=" + mRefundTransactions + "}";
    }
}
