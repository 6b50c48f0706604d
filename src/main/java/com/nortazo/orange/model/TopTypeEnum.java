/*
 * Two lowercase constants; valueOf accepts only the exact spellings time and star.
 */
package com.nortazo.orange.model;

public enum TopTypeEnum {
    time,star;
}
