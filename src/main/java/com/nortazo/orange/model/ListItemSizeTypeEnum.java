package com.nortazo.orange.model;

/**
 * Size of item in list (recycler view).
 * <li>{@link ListItemSizeTypeEnum#FULL}</li>
 * <li>{@link ListItemSizeTypeEnum#SCREEN_9_10}</li>
 * <li>{@link ListItemSizeTypeEnum#SCREEN_2_3}</li>
 * <li>{@link ListItemSizeTypeEnum#SCREEN_1_3}</li>
 * <li>{@link ListItemSizeTypeEnum#SCREEN_2_7_10}</li>
 * <li>{@link ListItemSizeTypeEnum#FAVOURITE_THREE_COLUMN}</li>
 * <li>{@link ListItemSizeTypeEnum#FAVOURITE_ONE_COLUMN}</li>
 */
public enum ListItemSizeTypeEnum {
    /**
     * No ratio or size is stored on these constants. Callers work out the size from the constant
     * itself.
     */
    FULL,
    SCREEN_9_10,
    SCREEN_2_3,
    SCREEN_1_3,
    SCREEN_2_7_10,
    FAVOURITE_THREE_COLUMN,
    FAVOURITE_ONE_COLUMN
}
