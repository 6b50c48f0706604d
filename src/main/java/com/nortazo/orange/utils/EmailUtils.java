/*
 * Turns an email address into a display name from its local part, returning NO_NAME when that
 * throws, for example on null.
 */
package com.nortazo.orange.utils;

public final class EmailUtils {
    public static final String NO_NAME = "No Name";
    public static String maskEmail(String email) {
        try {
            return email.replaceAll("(?<=.{3}).(?=.*@)", "*").split("@")[0];
        } catch (Exception e) {
            return NO_NAME;
        }
    }

    public static String getSubject(String email) {
        try {
            return email.split("@")[0];
        } catch (Exception e) {
            return NO_NAME;
        }
    }
}
