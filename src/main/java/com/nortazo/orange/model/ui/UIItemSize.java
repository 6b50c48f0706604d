package com.nortazo.orange.model.ui;

/**
 * The width and height, in pixels, computed for an item on screen.
 */
public class UIItemSize {
    private int width;
    private int height;

    public UIItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
