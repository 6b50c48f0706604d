/*
 * Holds one search suggestion: rawText, the visibleText shown for it, and an int weight, through
 * plain getters and setters.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class KeywordSuggestion implements Serializable {
    private String rawText;
    private String visibleText;
    /**
     * weight is a primitive int and reads 0 until set. Nothing in this class orders suggestions by
     * it.
     */
    private int weight;

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String getVisibleText() {
        return visibleText;
    }

    public void setVisibleText(String visibleText) {
        this.visibleText = visibleText;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
