/*
 * Checked exception thrown by QrConverter.parse, wrapping the underlying parse cause.
 */
package com.nortazo.orange.exception;

public class IQrParserException extends Exception {
    public IQrParserException(Throwable cause) {
        super(cause);
    }
}
