/*
 * Places a one-line EditText, which takes all width the button leaves, beside a ▼ button in a
 * horizontal row. The button opens a dialog listing the entries given to setData, and picking one
 * replaces the field's text. getText and setText read and write the field directly.
 */
package com.bratatix.editprint.scalelabel.mylabel.UIExtend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field with a button that drops down the entries given to setData; picking one puts it in
 * the field.
 */
public class ComboBox extends LinearLayout {
    private final EditText mEditText;
    private final Button mDropDownButton;
    private List<String> mData = new ArrayList<String>();

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mDropDownButton = new Button(context);
        mDropDownButton.setText("\u25BC");
        addView(mDropDownButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mDropDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entries are copied when the button is tapped, so a later setData, or a
                // change to the list passed in, shows at the next tap. An empty list opens a
                // dialog with no items.
                final String[] entries = mData.toArray(new String[0]);
                new AlertDialog.Builder(getContext()).setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setText(entries[which]);
                    }
                }).show();
            }
        });
    }

    public void setData(List<String> data) {
        mData = data;
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }
}
