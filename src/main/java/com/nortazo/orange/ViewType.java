/*
 * Integer codes marking list items as either carrying ads or normal.
 */
package com.nortazo.orange;

public final class ViewType {
  public static final int ITEM_WITH_ADS = 0;
  public static final int ITEM_NORMAL = 1;
}
