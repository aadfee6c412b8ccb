/*
 * Shows the files in the assets' Logos folder as a list built in code, each row drawing its logo
 * beside the name. Tapping a row ends the activity with RESULT_OK and that logo's asset path. The
 * same names array feeds both the rows and the result, so a tapped position always matches its
 * row.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

/**
 * Lists the shipped logos, each with its picture; a tap returns its asset path in Extra_LogoPath.
 */
public class SelectLogoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty, so a failed listing shows an empty list instead of failing.
        String[] logos = new String[0];
        try {
            logos = getAssets().list(LogoManager.LOGO_FOLDER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final String[] names = logos;
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                android.graphics.drawable.BitmapDrawable icon = new android.graphics.drawable.BitmapDrawable(getResources(),
                        LogoManager.getImageFromAssetsFile(SelectLogoActivity.this, LogoManager.LOGO_FOLDER + "/" + names[position]));
                // The icon is decoded from the assets again each time a row is shown.
                // setCompoundDrawables draws with the bounds already set, so the icon appears 96
                // by 96 pixels.
                icon.setBounds(0, 0, 96, 96);
                view.setCompoundDrawables(icon, null, null, null);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("Extra_LogoPath", LogoManager.LOGO_FOLDER + "/" + names[position]));
                finish();
            }
        });
        setContentView(listView);
    }
}
