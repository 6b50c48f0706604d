// Stand-in for jkcarino's RTextEditorToolbar (not served here): a row of RTextEditorButtons; once
// joined to the editor, a button whose tag is bold, italic, underline or strikethrough applies
// that style in the editor. Buttons that the app gives its own click listener do the app's job.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RTextEditorToolbar extends LinearLayout {

    public RTextEditorToolbar(Context context) {
        super(context);
    }

    public RTextEditorToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditorView(RTextEditorView editor) {
        join(this, editor);
    }

    private static void join(ViewGroup group, RTextEditorView editor) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                join((ViewGroup) child, editor);
            } else if (child instanceof RTextEditorButton && child.getTag() != null) {
                String tool = child.getTag().toString();
                child.setOnClickListener(v -> {
                    switch (tool) {
                        case "bold":
                            editor.applySpan(new StyleSpan(Typeface.BOLD));
                            break;
                        case "italic":
                            editor.applySpan(new StyleSpan(Typeface.ITALIC));
                            break;
                        case "underline":
                            editor.applySpan(new UnderlineSpan());
                            break;
                        case "strikethrough":
                            editor.applySpan(new StrikethroughSpan());
                            break;
                    }
                });
            }
        }
    }
}
