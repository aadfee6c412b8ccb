/*
 * Feeds a ListView with one row per key-value pair: the key as a label and the value in an
 * editable field. The adapter edits the caller's list in place. Each typed change swaps in a new
 * pair at that position and then reports the key and new text to the listener, so the caller's
 * list and the screen stay in step.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplatePrint;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bratatix.editprint.scalelabel.mylabel.R;

import java.util.List;

/**
 * A row per prompt with its value to edit. An edit replaces the pair in the given list, then
 * calls the listener.
 */
public class KeyValuePairListAdapter extends BaseAdapter {
    public interface OnValueChangedListener {
        void onValueChanged(String key, String value);
    }

    private final Context mContext;
    private final List<Pair<String, String>> mKeyValuePairs;
    private final OnValueChangedListener mListener;

    public KeyValuePairListAdapter(Context context, List<Pair<String, String>> keyValuePairs, OnValueChangedListener listener) {
        mContext = context;
        mKeyValuePairs = keyValuePairs;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mKeyValuePairs.size();
    }

    @Override
    public Object getItem(int position) {
        return mKeyValuePairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is used again for another position with its old watcher taken off, so that filling it
     * in doesn't count as an edit.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.key_value_pair_list_item, parent, false);
        final String key = mKeyValuePairs.get(position).first;
        ((TextView) view.findViewById(R.id.textViewKey)).setText(key);
        EditText editTextValue = view.findViewById(R.id.editTextValue);
        // The tag holds the watcher added when this row was last bound. Without removing it, the
        // setText below would write this position's value into the row's old position and call the
        // listener.
        if (editTextValue.getTag() != null) editTextValue.removeTextChangedListener((TextWatcher) editTextValue.getTag());
        editTextValue.setText(mKeyValuePairs.get(position).second);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The position and key are fixed when the row is bound. A new Pair is set because
                // android.util.Pair's fields are final.
                mKeyValuePairs.set(position, new Pair<String, String>(key, s.toString()));
                mListener.onValueChanged(key, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextValue.setTag(watcher);
        editTextValue.addTextChangedListener(watcher);
        return view;
    }
}
