/*
 * Four constants; ordinal() follows declaration order, so reordering changes each ordinal.
 */
package com.nortazo.orange.model;

public enum TypeEnum {
    DOANH_NGHIEP,CA_NHAN,IMAGE,VIDEO;
}
