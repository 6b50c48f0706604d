/*
 * Names two states for a collapsible ad slot: collapsible, or none to turn it off.
 */
package com.nortazo.orange.model.ads;

public enum CollapsibleAdsEnum {
    collapsible, none
}
