/*
 * Formats numbers for display: coordinates with a dot as decimal point, counts grouped with dots,
 * and view counts shortened with K, M or B.
 */
package com.nortazo.orange.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumberUtils {
	private static final DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
	private static final DecimalFormatSymbols vnSymbols = new DecimalFormatSymbols(Locale.getDefault());

	static {
		vnSymbols.setDecimalSeparator(',');
		vnSymbols.setGroupingSeparator('.');
	}

	public static String formatCoordinate(double number) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(',');

		// The pattern has no grouping and allows up to 8 decimals with half-even rounding, so
		// 10.123456789 becomes "10.12345679" and 5.0 becomes "5".
		DecimalFormat df = new DecimalFormat("#.#", symbols);
		df.setMaximumFractionDigits(8);

		return df.format(number);
	}

	public static String formatNumber(long number) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');

		// Groups thousands with dots whatever the locale, so 1234567 becomes "1.234.567".
		DecimalFormat format = new DecimalFormat("#,###", symbols);
		format.setMaximumFractionDigits(0);

		return format.format(number);
	}

	public static String formatViewCount(long value) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

		//Scale to 2 decimal places with HALF_DOWN rounding, then append the unit suffix
		try {
			// Zero and negatives print "0", which also keeps log10 away from non-positive input.
			if (value <= 0) {
				return "0";
			}
			final String[] units = new String[]{"", "K", "M", "B"};
			// Counts thousands by logarithm and caps the count at 3. For 1235 this gives 1, and
			// 1.235 rounded half-down becomes 1.23, printed "1.23K" with the default locale's
			// separators. A trillion or more stays in B, e.g. 2000 grouped plus "B".
			int digitGroups = (int) (Math.log10(value) / Math.log10(1000));

			if (digitGroups > 3) {
				digitGroups = 3;
			}

			BigDecimal bigDecimal = BigDecimal.valueOf(value / Math.pow(1000, digitGroups));
			bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_DOWN);

			return new DecimalFormat("#,##0.##", symbols).format(bigDecimal.doubleValue()) + units[digitGroups];

		} catch (Exception e) {
			// The fallback prints the plain grouped integer without a unit.
			return new DecimalFormat("#,##0", symbols).format(value);
		}
	}

}
