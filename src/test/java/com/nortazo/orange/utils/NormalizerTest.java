/*
 * Pins how Normalizer turns Vietnamese text into lower-case, accent-free search keys and keyword
 * arrays, including null input and punctuation.
 */
package com.nortazo.orange.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class NormalizerTest {
    @Test
    public void normalizeRemovesAccentsAndMapsD() {
        // Surrounding spaces are trimmed, letters lower-cased, accents stripped and Đ mapped to d.
        // Null input gives null.
        assertEquals("duong pho ha noi", Normalizer.normalize("  Đường Phố Hà Nội "));
        assertNull(Normalizer.normalize(null));
    }

    @Test
    public void normalize2DropsPunctuationAndCollapsesSpaces() {
        // The hyphen and brackets vanish without leaving a space, and the three spaces shrink to
        // one.
        assertEquals("harrypotter 2", Normalizer.normalize2("Harry-Potter   (2)"));
    }

    @Test
    public void normalize3TurnsPunctuationIntoSpaces() {
        assertEquals("harry potter 2", Normalizer.normalize3("Harry-Potter (2)"));
    }

    @Test
    public void sequenceKeywordsAreEveryContiguousRunInOrder() {
        // "A b, c" normalises to three words, which give 3 + 2 + 1 = 6 runs, ordered by start word
        // and then by length. Null input gives an empty array.
        assertArrayEquals(new String[]{"a", "a b", "a b c", "b", "b c", "c"}, Normalizer.buildSequenceKeyword("A b, c"));
        assertArrayEquals(new String[0], Normalizer.buildSequenceKeyword(null));
    }

    @Test
    public void exactKeywordHoldsBothFormsOnceEach() {
        // The results are compared as sets, so order does not matter: one form keeps the hyphen
        // and the other drops it.
        assertEquals(new HashSet<>(Arrays.asList("ca-phe", "caphe")), new HashSet<>(Arrays.asList(Normalizer.buildExactKeyword("Cà-phê"))));
        // When both forms are equal, only one entry is returned.
        assertEquals(1, Normalizer.buildExactKeyword("sach hay").length);
    }

    @Test
    public void keywordSplitsOnEverySpace() {
        // Two spaces produce an empty middle word, because the split is on each single space. The
        // accent is still stripped.
        assertArrayEquals(new String[]{"a", "", "b"}, Normalizer.buildKeyword("á  b"));
    }
}
