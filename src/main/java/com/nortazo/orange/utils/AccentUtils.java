package com.nortazo.orange.utils;

public final class AccentUtils {
	/**
	 * Strips the accent marks and maps "đ" to "d" and "Đ" to "D"; case, spaces and every other
	 * character stay. NFD splits accented letters into base plus combining marks, which are
	 * removed; NFC then puts back together what NFD split apart otherwise (Hangul, for instance).
	 */
	public static String normalize(final String input) {
		String stripped = java.text.Normalizer.normalize(input, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return java.text.Normalizer.normalize(stripped, java.text.Normalizer.Form.NFC).replace('đ', 'd').replace('Đ', 'D');
	}
}
