/*
 * Lists the fields of an EPL string and tracks one selected index, -1 for none. The selection
 * changes only through setSelectedPosition, called on a row tap or by a caller. That call redraws
 * the list and then tells the single listener, and callers read the result with
 * getSelectedPosition.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.editprint.common.epllabel.EPLStringDataField;

import java.util.List;

/**
 * A row per field of an EPL string: constant text in quotes, tokens in brackets. A tap on a row
 * selects it; the selected row is marked and each selection calls the listener.
 */
public class EPLStringDataFieldListAdapterV1 extends BaseAdapter {
    public interface OnSelectionChangedListener {
        void selectionChanged();
    }

    private final Context mContext;
    private final List<EPLStringDataField> mFields;
    /**
     * -1 means no row is selected, so no row gets the highlight.
     */
    private int mSelectedPosition = -1;
    private OnSelectionChangedListener mListener;

    public EPLStringDataFieldListAdapterV1(Context context, List<EPLStringDataField> fields) {
        mContext = context;
        mFields = fields;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // The redraw comes before the listener call, so the listener runs with the new index
        // already set. Setting the same index again still calls the listener.
        notifyDataSetChanged();
        if (mListener != null) mListener.selectionChanged();
    }

    public void setSelectionChangedListener(OnSelectionChangedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mFields.size();
    }

    @Override
    public Object getItem(int position) {
        return mFields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
        EPLStringDataField field = mFields.get(position);
        // Type 0 is constant text, so "abc" shows in double quotes. Any other type shows in square
        // brackets, as [abc].
        view.setText(field.m_fieldType == 0 ? "\"" + field.m_fieldContent + "\"" : "[" + field.m_fieldContent + "]");
        view.setBackgroundColor(position == mSelectedPosition ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.TRANSPARENT);
        // Each bind sets a fresh listener that captures this position, so a recycled row selects
        // its current position, not an earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
            }
        });
        return view;
    }
}
