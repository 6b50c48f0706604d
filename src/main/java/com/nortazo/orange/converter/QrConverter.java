/*
 * Generic contract that parses a string into T, reporting failures as IQrParserException.
 */
package com.nortazo.orange.converter;

import com.nortazo.orange.exception.IQrParserException;

public interface QrConverter<T> {
    T parse(final String input) throws IQrParserException;
}
