/*
 * Two constants, top and bottom, naming the edge a collapsible element uses.
 */
package com.nortazo.orange.model.ads;

public enum  CollapsibleType {
    top, bottom
}
