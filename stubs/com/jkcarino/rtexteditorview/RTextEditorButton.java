// Stand-in for jkcarino's RTextEditorButton (not served here): an image button of the editor's
// toolbar; its android:tag names the style it toggles (bold, italic, underline, strikethrough).
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class RTextEditorButton extends AppCompatImageButton {

    public RTextEditorButton(Context context) {
        super(context);
    }

    public RTextEditorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
