package com.nortazo.orange.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.KeywordSuggestion;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows KeywordSuggestion items in a SearchView suggestion list. The cursor only supplies the row
 * position, and the text comes from mObjects at that same index.
 */
public class SuggestAdapter extends CursorAdapter implements View.OnClickListener {

    private final List<KeywordSuggestion> mObjects;
    private final LayoutInflater mInflater;
    private SearchView searchView;
    private TextView tvSearchTerm;
    private View dividerLine;

    /**
     * @param context The context where the ListView associated with this adapter is
     *                running
     * @param cursor  The database cursor.  Can be null if the cursor is not available yet.
     */
    public SuggestAdapter(Context context, Cursor cursor, List<KeywordSuggestion> mObjects, SearchView searchView) {
        // Flag 0 means the adapter neither auto-requeries nor registers a content observer.
        super(context, cursor, 0);
        this.mObjects = mObjects;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.searchView = searchView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View result = mInflater.inflate(R.layout.list_item_search, parent, false);
        tvSearchTerm = result.findViewById(R.id.tvSearchTerm);
        dividerLine = result.findViewById(R.id.dividerLine);
        return result;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // Looked up again from the row being bound. The fields set in newView refer to whichever
        // row was created last.
        tvSearchTerm = convertView.findViewById(R.id.tvSearchTerm);
        dividerLine = convertView.findViewById(R.id.dividerLine);
        int pos = cursor.getPosition();
        // Cursor rows beyond mObjects are left unbound and keep their previous content and
        // listener.
        if (cursorInBounds(pos)) {
            KeywordSuggestion object = mObjects.get(pos);
            // The raw text is used when the visible text is null, empty or whitespace.
            tvSearchTerm.setText(StringUtils.isNotBlank(object.getVisibleText()) ? object.getVisibleText() : object.getRawText());
            // Only the last suggestion hides its divider. With 3 suggestions, position 2 has none.
            if (pos == mObjects.size() - 1) {
                dividerLine.setVisibility(View.GONE);
            }
            else {
                dividerLine.setVisibility(View.VISIBLE);
            }
            // Remember the position so the click handler can find the suggestion
            convertView.setTag(pos);
            convertView.setOnClickListener(this);
        }
    }

    /**
     * Before we try to pull any data out, make sure that our index is in bounds.
     *
     * @param pos    The index from the cursor
     * @return True if in bounds
     */
    private boolean cursorInBounds(int pos) {
        return pos < mObjects.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position stored in bindView. It is checked again here because
        // mObjects may have shrunk since binding.
        int pos = (int) v.getTag();
        if (cursorInBounds(pos)) {
            KeywordSuggestion object = mObjects.get(pos);
            // Set the search query and submit it.
            searchView.setQuery(object.getRawText(), true);
        }
    }
}
