/*
 * Binds each EPLVariableFieldItem to a two-line row, with its name above its description.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The picker's rows: a token and its description.
 */
public class EPLVariableFieldListAdapter extends ArrayAdapter<EPLVariableFieldItem> {
    public EPLVariableFieldListAdapter(Context context, List<EPLVariableFieldItem> items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled. Only when there is none is a row inflated, using the same
        // two-line layout given to the superclass.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).m_name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).m_description);
        return view;
    }
}
