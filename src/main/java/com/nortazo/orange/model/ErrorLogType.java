package com.nortazo.orange.model;

/**
 * Type of error log.
 * <li>{@link ErrorLogType#login}</li>
 */
public enum ErrorLogType {
    /**
     * The only error log type; name() gives "login".
     */
    login,

}
