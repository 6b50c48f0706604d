/*
 * Event carrying four boxed colour values plus an index; the colours are fixed at construction,
 * while idx is set afterwards through setIdx.
 */
package com.nortazo.orange.model.event;

/**
 * idx is the position of the chosen colour in the list.
 */
public class OnColorSettingSelectEvent {
    private Integer color1;
    private Integer color2;
    private Integer color3;
    private Integer color4;
    /**
     * The constructor does not set it, so it reads 0 until setIdx is called; each colour may be
     * null.
     */
    private int idx;

    public OnColorSettingSelectEvent(Integer color1, Integer color2, Integer color3, Integer color4) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
    }

    public Integer getColor1() {
        return color1;
    }

    public Integer getColor2() {
        return color2;
    }

    public Integer getColor3() {
        return color3;
    }

    public Integer getColor4() {
        return color4;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
