package com.nortazo.orange.model;

/**
 * Type of error report.
 * <li>{@link ErrorReportTypeEnum#request}</li>
 */
public enum ErrorReportTypeEnum {
    /**
     * Lower-case names, so name() yields "request" or "error".
     */
    request,
    error
}
