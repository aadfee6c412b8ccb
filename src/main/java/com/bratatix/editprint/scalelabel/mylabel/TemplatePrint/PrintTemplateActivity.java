/*
 * Shows a print screen for one label template: it builds a page view from the template JSON in the
 * intent, lists the template's variable and counter prompts with editable values, renders a
 * preview bitmap, and hands the page, values, set count and copy count to EPLPrintUtils.FormPrint.
 * The dataItem map is shared state. It starts from the intent extra, seeds the list values, and is
 * overwritten from the list pairs on every preview refresh, so printing uses whatever the last
 * refresh stored. A refresh runs after any list edit, after any change to the current-set field,
 * and once after layout. Set navigation and the Sets field are shown only when the template has
 * counters.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplatePrint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity;
import com.bratatix.editprint.scalelabel.mylabel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintTemplateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The data item extra is optional and falls back to an empty map, while the form content is
     * parsed without a check in onCreate.
     */
    public static final String Extra_TemplateFormContent = "Extra_TemplateFormContent";
    public static final String Extra_TemplateName = "Extra_TemplateName";
    public static final String Extra_TemplateDataItem = "Extra_TemplateDataItem";

    private static final String TAG = PrintTemplateActivity.class.getSimpleName();

    private String m_templateFormContent;
    private String m_templateName;
    private EPLPageData mPageData;
    private DSPageView mPageView;

    private TextView textViewTitle;
    private ImageButton buttonReturn;
    private ImageButton buttonConnectPrinter;

    private ImageView imageViewTemplatePreview;
    private LinearLayout linearLayoutPreview;
    private ImageButton buttonPreviewPreviousSet;
    private ImageButton buttonPreviewNextSet;
    private EditText editTextCurrentPreviewSet;

    private ListView listViewKeyValuePairs;
    private TextView textViewSets;
    private TextView textViewCopies;
    private EditText editTextSets;
    private EditText editTextCopies;
    private ImageButton buttonPrint;

    /**
     * Maps prompt text to value: it seeds the list values and is refilled from keyValuePairs in
     * refreshPreviewImage, and this map is what FormPrint receives.
     */
    private HashMap<String, String> dataItem;
    /**
     * The same list instance is given to the adapter and read back in refreshPreviewImage.
     */
    List<Pair<String, String>> keyValuePairs;

    private KeyValuePairListAdapter listAdapter;


    private TextWatcher mPreviewSetChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every keystroke and also on the setText calls made by the previous and next
            // buttons, so typing and navigating both re-render.
            refreshPreviewImage();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private KeyValuePairListAdapter.OnValueChangedListener listViewValueChangedListener = new KeyValuePairListAdapter.OnValueChangedListener() {
        @Override
        public void onValueChanged(String key, String value) {
            // The key and value are ignored, and the whole preview is recomputed from
            // keyValuePairs.
            refreshPreviewImage();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_template);

        textViewTitle = findViewById(R.id.textViewTitle);
        buttonReturn = findViewById(R.id.buttonReturn);
        buttonConnectPrinter = findViewById(R.id.buttonConnectPrinter);

        imageViewTemplatePreview = findViewById(R.id.imageViewTemplatePreview);
        linearLayoutPreview = findViewById(R.id.linearLayoutPreview);

        buttonPreviewPreviousSet = findViewById(R.id.buttonPreviewPreviousSet);
        buttonPreviewNextSet = findViewById(R.id.buttonPreviewNextSet);
        editTextCurrentPreviewSet = findViewById(R.id.editTextCurrentPreviewSet);

        listViewKeyValuePairs = findViewById(R.id.listViewKeyValuePairs);

        textViewSets = findViewById(R.id.textViewSets);
        textViewCopies = findViewById(R.id.textViewCopies);
        editTextSets = findViewById(R.id.editTextSets);
        editTextCopies = findViewById(R.id.editTextCopies);

        buttonPrint = findViewById(R.id.buttonPrint);

        m_templateName = getIntent().getStringExtra(Extra_TemplateName);
        // The trimmed name is the one used in the title and passed to FormPrint.
        m_templateName = EPLUtils.trimmedEPLFormName(m_templateName);
        m_templateFormContent = getIntent().getStringExtra(Extra_TemplateFormContent);
        // The page data is taken from the page view, so both describe the same template and stay
        // linked for later preview updates.
        mPageView = EPLUtils.createPageViewFromJsonString(this, m_templateFormContent);
        mPageData = (EPLPageData) mPageView.m_pageData;
        dataItem = (HashMap<String, String>) getIntent().getSerializableExtra(Extra_TemplateDataItem);
        // Without this fallback the lookups in getKeyValuePairListFromPageData would fail when no
        // data item was passed.
        if (dataItem == null) {
            dataItem = new HashMap<>();
        }
        // This must run after dataItem is set, because each pair's value is looked up there first.
        keyValuePairs = getKeyValuePairListFromPageData();
        listAdapter = new KeyValuePairListAdapter(this, keyValuePairs, listViewValueChangedListener);
        listViewKeyValuePairs.setAdapter(listAdapter);

        buttonPreviewPreviousSet.setOnClickListener(this);
        buttonPreviewNextSet.setOnClickListener(this);
        editTextCurrentPreviewSet.addTextChangedListener(mPreviewSetChangedListener);
        buttonPrint.setOnClickListener(this);
        buttonReturn.setOnClickListener(this);
        buttonConnectPrinter.setOnClickListener(this);

        autoSetUiVisibility();
        textViewTitle.setText(m_templateName + "(" + getResources().getString(R.string.printtemplateactivity_print) + ")");
        // Posting defers the first render until after layout, so the image view's width and height
        // used for the bitmap are no longer zero.
        imageViewTemplatePreview.post(new Runnable() {
            @Override
            public void run() {
                refreshPreviewImage();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonReturn: {
                finish();
            }
            break;
            case R.id.buttonConnectPrinter: {
                startActivity(new Intent(this, ConnectPrinterActivity.class));
            }
            break;
            case R.id.buttonPreviewPreviousSet: {
                // An unparsable field counts as 1, and the result is clamped to at least 1, e.g.
                // "3" gives 2 and "1" or "abc" gives 1.
                int currentPreviewSet = 1;
                try {
                    currentPreviewSet = Integer.parseInt(editTextCurrentPreviewSet.getText().toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                currentPreviewSet--;
                if (currentPreviewSet < 1) currentPreviewSet = 1;
                editTextCurrentPreviewSet.setText("" + currentPreviewSet);
            }
            break;
            case R.id.buttonPreviewNextSet: {
                // Both parses share one try, so if the sets field fails to parse, maxSets stays 1.
                // For example, current 2 with sets 5 gives 3, current 5 with sets 5 stays 5, and
                // an empty sets field forces 1.
                int currentPreviewSet = 1;
                int maxSets = 1;
                try {
                    currentPreviewSet = Integer.parseInt(editTextCurrentPreviewSet.getText().toString());
                    maxSets = Integer.parseInt(editTextSets.getText().toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                currentPreviewSet++;
                if (currentPreviewSet > maxSets) currentPreviewSet = maxSets;
                // This keeps the value at 1 or more even when the sets field holds 0 or a negative
                // number.
                if (currentPreviewSet < 1) currentPreviewSet = 1;
                editTextCurrentPreviewSet.setText("" + currentPreviewSet);
            }
            break;
            case R.id.buttonPrint: {
                // A failed parse leaves 0, so nothing is printed if either field is empty or not a
                // number. The sets field is read even while hidden.
                int sets = 0;
                int copies = 0;
                try {
                    sets = Integer.parseInt(editTextSets.getText().toString());
                    copies = Integer.parseInt(editTextCopies.getText().toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (sets <= 0 || copies <= 0) {
                    break;
                }
                EPLPrintUtils.FormPrint(this, mPageView, dataItem, m_templateName, sets, copies);
            }
            break;
        }
    }

    /**
     * With counters, the preview navigation and Sets field are shown and copies are per set; with
     * no counters, only a total copy count is asked for.
     */
    private void autoSetUiVisibility() {
        if (mPageData.m_counterMap.size() > 0) {
            linearLayoutPreview.setVisibility(View.VISIBLE);
            textViewSets.setVisibility(View.VISIBLE);
            editTextSets.setVisibility(View.VISIBLE);
            textViewCopies.setText(R.string.printtemplateactivity_copies_per_set);
        } else {
            linearLayoutPreview.setVisibility(View.GONE);
            textViewSets.setVisibility(View.GONE);
            editTextSets.setVisibility(View.GONE);
            textViewCopies.setText(R.string.printtemplateactivity_copies);
        }
    }

    /**
     * Builds variable pairs first and then counter pairs, keyed by prompt. Each value comes from
     * dataItem or else the template's own default. For example, prompt "Price" with dataItem
     * {"Price":"9.99"} gives ("Price","9.99"). Null entries are skipped, and two items with the
     * same prompt produce two pairs.
     */
    private List<Pair<String, String>> getKeyValuePairListFromPageData() {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < mPageData.m_variableMap.size(); i++) {
            EPLPageData.EPLVariable eplVariable = mPageData.m_variableMap.get(i);
            if (eplVariable != null) {
                String key = eplVariable.m_variablePrompt;
                String value = dataItem.get(eplVariable.m_variablePrompt);
                if (value == null) value = eplVariable.m_variableValue;
                list.add(new Pair<>(key, value));
            }
        }
        for (int i = 0; i < mPageData.m_counterMap.size(); i++) {
            EPLPageData.EPLCounter eplCounter = mPageData.m_counterMap.get(i);
            if (eplCounter != null) {
                String key = eplCounter.m_counterPrompt;
                String value = dataItem.get(eplCounter.m_counterPrompt);
                if (value == null) value = eplCounter.m_counterValue;
                list.add(new Pair<>(key, value));
            }
        }
        return list;
    }

    private void refreshPreviewImage() {
        int currentPreviewSet = 0;
        try {
            // The field is 1-based and the page index 0-based, so "1" maps to 0, and empty, "0" or
            // negative input is clamped to 0.
            currentPreviewSet = Integer.parseInt(editTextCurrentPreviewSet.getText().toString()) - 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (currentPreviewSet < 0) currentPreviewSet = 0;
        // List values are written back first so the preview and a later print see the edits. With
        // duplicate prompts, the later pair wins.
        for (Pair<String, String> pair : keyValuePairs) {
            dataItem.put(pair.first, pair.second);
        }
        {
            // Values for the chosen set index are derived from the initial data, applied to the
            // page data, and then pushed into the child item views. The bitmap must be drawn after
            // these three steps.
            Map<String, String> keyValue = EPLUtils.getSpecifiedPageIndexKeyValueMapDataFromInitialData(mPageData, dataItem, currentPreviewSet);
            EPLUtils.applyKeyValueMapToEPLPageData(mPageData, keyValue);
            EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
        }
        {
            Bitmap bitmap = DSUtils.getPageViewPreviewBitmap(mPageView, imageViewTemplatePreview.getWidth(), imageViewTemplatePreview.getHeight());
            imageViewTemplatePreview.setImageBitmap(bitmap);
        }
    }

}
