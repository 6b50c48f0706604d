/*
 * Folds text into accent-free lowercase forms for keyword matching and builds keyword arrays from
 * them. Each normalize variant decomposes to NFD, strips combining marks, maps đ and Đ to d, drops
 * BOM and no-break space characters, then lowercases and trims. The variants differ in how they
 * treat punctuation and repeated spaces.
 */
package com.nortazo.orange.utils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class Normalizer {
	public static String normalize(final String input) {
		if (input == null) {
			return input;
		}

		// Đ is a letter of its own rather than a base letter plus a mark, so NFD leaves it and it
		// needs its own replacement. Spaces are not collapsed here.
		return java.text.Normalizer.normalize(input.trim(), java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("đ", "d").replaceAll("Đ", "d").replaceAll("\uFEFF", "").replaceAll("\u00A0", "").toLowerCase().trim();
	}

	public static String normalize2(final String input) {
		if (input == null) {
			return input;
		}

		// Keeps only ASCII letters, digits and spaces, then collapses runs of spaces; e.g. "Xin
		// chào, bạn!" becomes "xin chao ban".
		return java.text.Normalizer.normalize(input.trim(), java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("đ", "d").replaceAll("Đ", "d").replaceAll("[^a-zA-Z0-9 ]", "").replaceAll(" +", " ").replaceAll("\uFEFF", "").replaceAll("\u00A0", "").toLowerCase().trim();
	}

	public static String normalize3(final String input) {
		if (input == null) {
			return input;
		}

		// Turns the listed punctuation, the en dash and square brackets into spaces before
		// collapsing them, so "Tôi-yêu/Đà_Lạt" becomes "toi yeu da lat".
		return java.text.Normalizer.normalize(input.trim(), java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("đ", "d").replaceAll("Đ", "d").replaceAll("[&\\/\\\\#,+()$~%!.„'\":*‚^_¤?<>|@ª{«»§}©®™-]", " ").replaceAll("[–]", " ").replaceAll("\\[", " ").replaceAll("\\]", " ").replaceAll(" +", " ").replaceAll("\uFEFF", "").replaceAll("\u00A0", "").toLowerCase().trim();
	}

	/**
	 * Returns every run of consecutive words, in order of first appearance and without duplicates.
	 * "a b c" gives a, a b, a b c, b, b c and c, so n words give up to n(n+1)/2 entries. Empty
	 * input yields an empty array.
	 */
	public static String[] buildSequenceKeyword(final String input) {
		if (input == null) {
			return new String[0];
		}

		String[] traces = normalize3(input).split(" ");
		Set<String> keySet = new LinkedHashSet<>();

		for (int i = 0; i < traces.length; i++) {
			String keyword = "";

			for (int j = i; j < traces.length; j++) {
				keyword += " " + traces[j];

				if (StringUtils.isNotBlank(keyword)) {
					keySet.add(keyword.trim());
				}
			}
		}

		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * Holds one or two entries, since equal forms collapse in the set, in no fixed order. A null
	 * input gives an array holding a single null.
	 */
	public static String[] buildExactKeyword(final String input) {
		Set<String> keySet = new HashSet<>();
		keySet.add(normalize(input));
		keySet.add(normalize2(input));

		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * Splits on single spaces without collapsing them, so two adjacent spaces produce an empty
	 * token.
	 */
	public static String[] buildKeyword(final String input) {
		if (input == null) {
			return new String[0];
		}

		return normalize(input).split(" ");
	}

	public static void main(String[] args) {
		System.out.println(buildKeyword("ảnh gái xinh"));
	}

}
