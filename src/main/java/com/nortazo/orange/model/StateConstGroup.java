/*
 * Collects eighteen StateConst values into one list so callers can handle them as a group instead
 * of naming each key. The order follows the argument list, and LAST_DATA_RELATED_ appears as its
 * bare prefix without any suffix.
 */
package com.nortazo.orange.model;

import java.util.Arrays;
import java.util.List;

public class StateConstGroup {
    /**
     * Each call builds a new fixed-size list from Arrays.asList; set works, but add or remove
     * throws UnsupportedOperationException.
     */
    public static List<String> bookListStateKeys(){
        return Arrays.asList(
                StateConst.CATEGORY_DAUTU,
                StateConst.CATEGORY_TAICHINH,
                StateConst.CATEGORY_KHOINGHIEP,
                StateConst.CATEGORY_BAIHOCKINHDOANH,
                StateConst.CATEGORY_NHANSU,
                StateConst.LAST_DATA_TOP,
                StateConst.LAST_DATA_RECENT,
                StateConst.LAST_DATA_READING_BOOK,
                StateConst.LAST_DATA_HIGHLIGHT,
                StateConst.LAST_DATA_BO_SUU_TAP,
                StateConst.LAST_DATA_TODAY,
                StateConst.LAST_DATA_DAUTU,
                StateConst.LAST_DATA_TAICHINH,
                StateConst.LAST_DATA_KHOINGHIEP,
                StateConst.LAST_DATA_BAIHOCKINHDOANH,
                StateConst.LAST_DATA_NHANSU,
                StateConst.LAST_DATA_RELATED_,
                StateConst.LAST_DATA_EXTEND_BOOK_CONFIG
        );
    }
}
