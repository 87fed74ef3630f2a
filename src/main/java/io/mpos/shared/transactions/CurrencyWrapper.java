/*
 * Formats money amounts for a currency using per-currency data (exponent, symbol, its position,
 * delimiter, ISO number) read from a JSON asset. Two static maps are filled lazily by init() and
 * shared by every instance: the asset data keyed by currency name, and a table from each Currency
 * constant to its name(). Each instance resolves its key once in the constructor and keeps the
 * locale used for decimal and grouping symbols.
 */
package io.mpos.shared.transactions;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CurrencyWrapper {

	public static class CurrencyData {
		public String name;
		public int isoNumber;
		public int exponent;
		public String symbol;
		public boolean isPrefix;
		public String symbolDelimiter;
	}

	private static final String assetFile = "generic/currencies.json";
	/**
	 * Stays null until init() runs, and stays null afterwards if the asset mapping returns null.
	 */
	private static Map<String, CurrencyData> mData;
	private static Map<Currency, String> mKeyLookupTable;
	/**
	 * Null when the currency has no entry in the lookup table, for example when null is passed;
	 * every lookup below then falls back to a default.
	 */
	private String mKey;
	private Locale mLocale;

	public CurrencyWrapper(Currency currency) {
		this(currency, Locale.getDefault());
	}

	public CurrencyWrapper(Currency currency, Locale locale) {
		init();
		if (mKeyLookupTable != null && mKeyLookupTable.containsKey(currency)) {
			mKey = mKeyLookupTable.get(currency);
		}
		mLocale = locale;
	}

	public static Currency createCurrencyFromString(String key) {
		init();
		// Linear, case-sensitive scan over enum names, so "EUR" matches only a constant named
		// exactly EUR; an unmatched key returns null.
		for (Map.Entry<Currency, String> entry : mKeyLookupTable.entrySet()) {
			if (entry.getValue().equals(key)) {
				return entry.getKey();
			}
		}

		return null;
	}

	static void init() {
		if (mData == null) {
			mData = AssetsHandler.getInstance().mapJSONAsset(assetFile, CurrencyData.class);
		}
		if (mKeyLookupTable == null) {
			initKeyLookupTable();
		}
	}

	static void initKeyLookupTable() {
		mKeyLookupTable = new HashMap<Currency, String>();
		for (Currency currency : Currency.values()) {
			mKeyLookupTable.put(currency, currency.name());
		}
	}

	public String formatAmount(BigDecimal amount) {
		// Without asset data this falls back to two decimals, while getExponent() returns 0 in the
		// same case.
		int exponent = 2;
		if (mKey != null && mData.get(mKey) != null) {
			exponent = mData.get(mKey).exponent;
		}
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(mLocale));
		decimalFormat.setMinimumFractionDigits(exponent);
		decimalFormat.setMaximumFractionDigits(exponent);
		// With exponent 2 and an English locale, 1234.565 becomes "1,234.57": HALF_UP rounds the 5
		// away from zero, and grouping inserts the comma.
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		decimalFormat.setGroupingUsed(true);
		return decimalFormat.format(amount);
	}

	public String formatAmountWithSymbol(BigDecimal amount) {
		// An unknown currency gives an empty string rather than a bare number.
		if (mKey == null || mData.get(mKey) == null) {
			return "";
		}
		String amountFormatted = formatAmount(amount);

		boolean isPrefix = mData.get(mKey).isPrefix;
		String symbol = mData.get(mKey).symbol;
		String delimiter = mData.get(mKey).symbolDelimiter == null ? "" : mData.get(mKey).symbolDelimiter;

		if (isPrefix) {
			return symbol + delimiter + amountFormatted;
		} else {
			return amountFormatted + delimiter + symbol;
		}
	}

	public int getExponent() {
		if (mKey != null && mData.get(mKey) != null) {
			return mData.get(mKey).exponent;
		}
		return 0;
	}

	public String getIsoCode() {
		return mKey;
	}

	public int getIsoNumber() {
		if (mKey != null && mData.get(mKey) != null) {
			return mData.get(mKey).isoNumber;
		}
		return 0;
	}
}
