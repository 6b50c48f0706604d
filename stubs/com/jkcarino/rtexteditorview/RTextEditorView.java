// Stand-in for jkcarino's RTextEditorView (not served here; the library edits in a WebView): an
// EditText that holds the rich text, takes and gives back HTML, styles the selection (the whole
// text when nothing is selected), inserts links and tables, and undoes and redoes changes.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Deque;

public class RTextEditorView extends FrameLayout {

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    private final EditText edit;
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();
    private OnTextChangeListener listener;
    private String html = "";
    private boolean loading;

    public RTextEditorView(Context context) {
        this(context, null);
    }

    public RTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edit = new EditText(context);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.setBackground(null);
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!loading) {
                    changed();
                }
            }
        });
    }

    private void changed() {
        undo.push(html);
        redo.clear();
        html = Html.toHtml(edit.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        if (listener != null) {
            listener.onTextChanged(html);
        }
    }

    private void load(String value) {
        loading = true;
        html = value == null ? "" : value;
        edit.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        loading = false;
        if (listener != null) {
            listener.onTextChanged(html);
        }
    }

    public void setHtml(String value) {
        undo.clear();
        redo.clear();
        load(value);
    }

    public String getHtml() {
        return html;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        edit.setOnFocusChangeListener(l);
    }

    void applySpan(Object span) {
        int start = edit.getSelectionStart(), end = edit.getSelectionEnd();
        if (start < 0 || start == end) {
            start = 0;
            end = edit.length();
        }
        edit.getText().setSpan(span, Math.min(start, end), Math.max(start, end), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        changed();
    }

    public void setTextColor(int color) {
        applySpan(new ForegroundColorSpan(color));
    }

    public void setTextBackgroundColor(int color) {
        applySpan(new BackgroundColorSpan(color));
    }

    private void insert(CharSequence text) {
        int at = Math.max(edit.getSelectionStart(), 0);
        edit.getText().insert(at, text);
    }

    public void insertLink(String text, String url) {
        SpannableStringBuilder link = new SpannableStringBuilder(text);
        link.setSpan(new URLSpan(url), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        insert(link);
    }

    /** Rows of empty cells, one line each, the cells parted by " | ". */
    public void insertTable(int rows, int columns) {
        // Plain text with no table markup, where the library's editor inserts an HTML table.
        StringBuilder table = new StringBuilder("\n");
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                table.append(c == 0 ? "   " : " |   ");
            }
            table.append('\n');
        }
        insert(table);
    }

    public void undo() {
        if (!undo.isEmpty()) {
            redo.push(html);
            load(undo.pop());
        }
    }

    public void redo() {
        if (!redo.isEmpty()) {
            undo.push(html);
            load(redo.pop());
        }
    }

    public void destroy() {
        listener = null;
        undo.clear();
        redo.clear();
    }
}
