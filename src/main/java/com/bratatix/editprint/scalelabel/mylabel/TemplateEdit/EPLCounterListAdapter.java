/*
 * Shows counters from an integer-keyed map as two-line rows, and looks each row up by using its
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
 * A row per counter of the given map, row n showing key n: its name, prompt and value.
 */
public class EPLCounterListAdapter extends BaseAdapter {
    private final Context mContext;
    private final Map<Integer, EPLPageData.EPLCounter> mCounters;

    public EPLCounterListAdapter(Context context, Map<Integer, EPLPageData.EPLCounter> counters) {
        mContext = context;
        mCounters = counters;
    }

    @Override
    public int getCount() {
        return mCounters.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows match the map only when its keys run from 0 to size minus 1. A missing key returns
        // null here.
        return mCounters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        // A null counter still gets a row, with an empty prompt and value. Row 2 with prompt "Qty"
        // shows "C2  Qty" above its value.
        EPLPageData.EPLCounter counter = mCounters.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.format(Locale.ROOT, "C%d  %s", position, counter == null ? "" : counter.m_counterPrompt));
        ((TextView) view.findViewById(android.R.id.text2)).setText(counter == null ? "" : counter.m_counterValue);
        return view;
    }
}
