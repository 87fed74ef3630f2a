/*
 * DCC data for a transaction: the converted amount and currency, the rate and markup, a coarse
 * DccStatus and a finer DccStatusDetails.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

public interface DccDetails {

	BigDecimal getConvertedAmount();

	Currency getConvertedCurrency();

	BigDecimal getMarkup();

	BigDecimal getRate();

	DccStatus getStatus();

	DccStatusDetails getStatusDetails();
}
