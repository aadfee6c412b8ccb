/*
 * Binds each TemplateItem to a row that shows its template name and four buttons, and passes every
 * tap to the OnClickListener with the row's position. The row and its buttons share one click
 * handler that tells them apart by view id. The delete and share buttons take their visibility
 * from two public fields read on each bind, so a change shows on rows bound after it.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateSelect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;

import java.util.List;

/**
 * A row per template: its name, and delete, print, download and share buttons.
 */
public class TemplateItemRecyclerViewAdapter extends RecyclerView.Adapter<TemplateItemRecyclerViewAdapter.ViewHolder> {
    public interface OnClickListener {
        void onTemplateItemClicked(int position);

        void onDeleteButtonClick(int position);

        void onPrintButtonClick(int position);

        void onDownloadButtonClick(int position);

        void onShareButtonClick(int position);
    }

    public int mDeleteTemplateButtonVisibility = View.VISIBLE;
    public int mShareTemplateButtonVisibility = View.VISIBLE;
    private final List<TemplateItem> mTemplateItems;
    private final OnClickListener mListener;

    public TemplateItemRecyclerViewAdapter(List<TemplateItem> templateItems, OnClickListener listener) {
        mTemplateItems = templateItems;
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.template_item_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.textViewTemplateName)).setText(mTemplateItems.get(position).m_templatePath.m_templateName);
        view.findViewById(R.id.buttonDeleteTemplate).setVisibility(mDeleteTemplateButtonVisibility);
        view.findViewById(R.id.buttonShareTemplate).setVisibility(mShareTemplateButtonVisibility);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind time, so a row moved
                // since binding reports where it is now. During a removal it may be
                // RecyclerView.NO_POSITION (-1).
                int position = holder.getAdapterPosition();
                if (v.getId() == R.id.buttonDeleteTemplate) {
                    mListener.onDeleteButtonClick(position);
                } else if (v.getId() == R.id.buttonPrintTemplate) {
                    mListener.onPrintButtonClick(position);
                } else if (v.getId() == R.id.buttonDownloadTemplate) {
                    mListener.onDownloadButtonClick(position);
                } else if (v.getId() == R.id.buttonShareTemplate) {
                    mListener.onShareButtonClick(position);
                } else {
                    // Any other id, which here is the row itself, counts as picking the template.
                    mListener.onTemplateItemClicked(position);
                }
            }
        };
        view.setOnClickListener(clickListener);
        // The four buttons get the same handler as the row. A tap on a button is taken by the
        // button and does not also reach the row's listener.
        for (int id : new int[]{R.id.buttonDeleteTemplate, R.id.buttonPrintTemplate, R.id.buttonDownloadTemplate, R.id.buttonShareTemplate}) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
    }

    @Override
    public int getItemCount() {
        return mTemplateItems.size();
    }
}
