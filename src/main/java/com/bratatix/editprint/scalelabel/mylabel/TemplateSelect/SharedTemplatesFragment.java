/*
 * Shows the templates kept in shared storage for the device type taken from the configured dpi,
 * grouped by category. On view creation it builds one radio button per category, puts an "All"
 * button first and clicks it. Each button click reloads that category's template paths, keeps
 * those whose name matches the keyword filter, and tells the adapter to redraw. onResume re-clicks
 * the checked button so the list is reloaded whenever the fragment returns. Tapping a row reads
 * the template content and opens the editor, the printer or a download dialog.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateSelect;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.scalelabel.mylabel.PrinterTemplates.PrinterTemplatesDownloadUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.Settings.AppConfigs;
import com.bratatix.editprint.scalelabel.mylabel.TemplateEdit.EditTemplateActivity;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateForm;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplatePrint.PrintTemplateActivity;
import com.bratatix.editprint.scalelabel.mylabel.Utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedTemplatesFragment extends Fragment {
    private static final String TAG = "SharedTemplatesFragment";
    private RecyclerView recyclerViewSharedTemplates;
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;
    /**
     * Handed to the adapter once, then cleared and refilled in place by the category listener
     * before notifyDataSetChanged, so later code should keep using this same list object.
     */
    private List<TemplateItem> templateItems = new ArrayList<>();

    public static final int templateStorage = 1;
    public static final String templateSource = "SharedTemplates";
    /**
     * Static final, so the device is fixed from AppConfigs.m_dpi when the class first loads and
     * later dpi changes are not seen here.
     */
    public static final String templateDevice = TemplatePath.getTemplateDeviceFromDpi(AppConfigs.m_dpi);
    /**
     * Replaced with the locale-suffixed value in refreshTemplateCategorys, which runs before any
     * category click reads it.
     */
    private String templateUser = "AllUser";
    private RadioGroup radioGroupTemplateCategorys;

    /**
     * Null or empty shows every template; otherwise only names containing it, ignoring case, are
     * kept. A new value takes effect on the next category click, for example through
     * clickCurrentTemplateCategory.
     */
    public String templateFilterKeyWord;

    /**
     * Every position given to these callbacks indexes into templateItems as it stands after the
     * last category click.
     */
    private TemplateItemRecyclerViewAdapter.OnClickListener templateItemClickListener = new TemplateItemRecyclerViewAdapter.OnClickListener(){

        @Override
        public void onTemplateItemClicked(int position) {
            TemplateItem templateItem=templateItems.get(position);
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
            // The parsed form is stored on the item before it is put in the intent, so the editor
            // receives the content along with the path.
            templateItem.m_templateForm = new TemplateForm(templateFormContent);
            Intent intent = new Intent(getContext(), EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateItem", templateItem);
            startActivity(intent);
        }

        @Override
        public void onPrintButtonClick(int position) {
            TemplateItem templateItem=templateItems.get(position);
            String templateName = templateItem.m_templatePath.m_templateName;
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
            // Printing passes the name and raw content as two extras instead of the whole item.
            Intent intent = new Intent(getActivity(), PrintTemplateActivity.class);
            intent.putExtra("Extra_TemplateName", templateName);
            intent.putExtra("Extra_TemplateFormContent", templateFormContent);
            startActivity(intent);
        }

        @Override
        public void onDownloadButtonClick(int position) {
            TemplateItem templateItem=templateItems.get(position);
            String templateName = templateItem.m_templatePath.m_templateName;
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
			PrinterTemplatesDownloadUtils.showDownloadTemplateDialog(getActivity(), templateName, templateFormContent);
        }

        @Override
        public void onDeleteButtonClick(int position) {

        }

        @Override
        public void onShareButtonClick(int position) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_templates, container, false);
        recyclerViewSharedTemplates = view.findViewById(R.id.recyclerViewSharedTemplates);
        recyclerViewSharedTemplates.setLayoutManager(new LinearLayoutManager(getContext()));
        templateItemRecyclerViewAdapter = new TemplateItemRecyclerViewAdapter(templateItems,templateItemClickListener);
        // Both buttons are hidden in every row of this list.
        templateItemRecyclerViewAdapter.mDeleteTemplateButtonVisibility = View.GONE;
        templateItemRecyclerViewAdapter.mShareTemplateButtonVisibility = View.GONE;
		recyclerViewSharedTemplates.setAdapter(templateItemRecyclerViewAdapter);
        radioGroupTemplateCategorys = view.findViewById(R.id.radioGroupTemplateCategorys);
        refreshTemplateCategorys();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        clickCurrentTemplateCategory();
    }

    private void refreshTemplateCategorys(){
        // A Chinese locale gives "AllUser_zh"; any other gives "AllUser".
        templateUser = "AllUser"+getTemplateUserSuffix(); /*AllUser_zh*/
        TemplatePath filterTemplatePath = new TemplatePath(templateSource, templateUser, templateDevice, null, null);
        List<String> templateCategorys = TemplateManager.getTemplateCategoryList(templateStorage, filterTemplatePath, getContext());
        // The localized "All" entry is inserted at index 0; the click listener recognises it by
        // that position, not by its text.
        templateCategorys.add(0, getResources().getString(R.string.templatecategory_All));
        radioGroupTemplateCategorys.removeAllViews();
        for (String templateCategory : templateCategorys) {
            RadioButton radioButtonCategory = (RadioButton)getLayoutInflater().inflate(R.layout.template_category_list_item, null);
            radioButtonCategory.setText(templateCategory);
            radioButtonCategory.setOnClickListener(buttonClickListener);
            radioGroupTemplateCategorys.addView(radioButtonCategory);
        }
        // Clicking the first child selects "All" and fills the list. It always exists because
        // "All" is added above, even when the category list is empty.
        radioGroupTemplateCategorys.getChildAt(0).performClick();
    }
    public void clickCurrentTemplateCategory(){
        // NO_ID means no button is checked; the null check guards against an id that no child of
        // the group holds.
        int checkedId = radioGroupTemplateCategorys.getCheckedRadioButtonId();
        if(checkedId!=View.NO_ID) {
            View checkedRadioButton = radioGroupTemplateCategorys.findViewById(checkedId);
            if(checkedRadioButton!=null){
                checkedRadioButton.performClick();
            }
        }
    }
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores clicks from any view that is not a RadioButton.
            if (RadioButton.class.isInstance(v)) {
                List<TemplatePath> templatePathList;
                RadioButton radioButton = (RadioButton) v;
                // Compared by reference with the first child, so "All" loads every template path
                // for the source, user and device without a category filter.
                if (radioGroupTemplateCategorys.getChildAt(0) == v) {
                    templatePathList = TemplateManager.getTemplatePathList(templateStorage, templateSource, templateUser, templateDevice, getContext());
                } else {
                    String templateCategory = radioButton.getText().toString();
                    templatePathList = TemplateManager.getTemplatePathList(templateStorage, templateSource, templateUser, templateDevice, templateCategory, getContext());
                }
                templateItems.clear();
                // Example: keyword "abc" keeps a template named "MyABCLabel" and drops "Price".
                for (TemplatePath templatePath : templatePathList) {
                    if(templateFilterKeyWord == null
                            || templateFilterKeyWord.isEmpty()
                            || StringUtils.containsIgnoreCase(templatePath.m_templateName, templateFilterKeyWord)) {
                        TemplateItem templateItem = new TemplateItem();
                        templateItem.m_templateStorage = templateStorage;
                        templateItem.m_templatePath=templatePath;
                        templateItems.add(templateItem);
                    }
                }
                templateItemRecyclerViewAdapter.notifyDataSetChanged();
            }

        }
    };
    /**
     * Returns "_zh" only when the configured locale's language is "zh". Any error while reading
     * the configuration is logged and the empty suffix is returned.
     */
    private String getTemplateUserSuffix(){
        String ret = "";
        try {
            if (this.getResources().getConfiguration().locale.getLanguage().compareTo("zh") == 0) {
                ret = "_zh";
            }
        }catch (Throwable throwable){
            Log.e(TAG,"",throwable);
        }
        return ret;
    }
}
