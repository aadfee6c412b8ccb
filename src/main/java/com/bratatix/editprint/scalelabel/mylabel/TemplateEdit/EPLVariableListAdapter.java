/*
 * Shows variables from an integer-keyed map as two-line rows, and looks each row up by using its
 * position as the key.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.editprint.common.epllabel.EPLPageData;

import java.util.Locale;
import java.util.Map;

/**
 * A row per variable of the given map, row n showing key n: its name, prompt and value.
 */
public class EPLVariableListAdapter extends BaseAdapter {
    private final Context mContext;
    private final Map<Integer, EPLPageData.EPLVariable> mVariables;

    public EPLVariableListAdapter(Context context, Map<Integer, EPLPageData.EPLVariable> variables) {
        mContext = context;
        mVariables = variables;
    }

    @Override
    public int getCount() {
        return mVariables.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows match the map only when its keys run from 0 to size minus 1. A missing key returns
        // null here.
        return mVariables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        // A null variable still gets a row, with an empty prompt and value. Row 1 with prompt
        // "Name" shows "V1  Name" above its value.
        EPLPageData.EPLVariable variable = mVariables.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.format(Locale.ROOT, "V%d  %s", position, variable == null ? "" : variable.m_variablePrompt));
        ((TextView) view.findViewById(android.R.id.text2)).setText(variable == null ? "" : variable.m_variableValue);
        return view;
    }
}
