/*
 * Lists local templates for the current dpi in a category-tabbed, keyword-filtered list and routes
 * each row action to opening in the editor, confirmed deletion, printing, download or sharing.
 * Category radio buttons come from TemplateManager with an "All" entry placed first. Clicking one
 * reloads templateItems from storage, keeps names containing templateFilterKeyWord ignoring case,
 * and notifies the adapter. The adapter holds templateItems by reference, so the list is cleared
 * and refilled in place. clickCurrentTemplateCategory re-clicks the checked button to reload after
 * a delete, on resume, or when called from other code.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateSelect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.bratatix.editprint.scalelabel.mylabel.TemplateShare.ShareTemplateUtils;
import com.bratatix.editprint.scalelabel.mylabel.Utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class LocalTemplatesFragment extends Fragment {
    private static final String TAG = LocalTemplatesFragment.class.getSimpleName();

    private RadioGroup radioGroupTemplateCategorys;

    private RecyclerView recyclerViewLocalTemplates;
    /**
     * This must never be reassigned, because the adapter keeps this exact instance.
     */
    private List<TemplateItem> templateItems = new ArrayList<TemplateItem>();
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;

    /**
     * Every TemplateManager and sharing call uses this storage, source, user and device, so all
     * reads, deletes and shares hit the same template tree. The device is fixed from
     * AppConfigs.m_dpi when the class initializes.
     */
    public static final int templateStorage = 0;
    public static final String templateSource = "LocalTemplates";
    public static final String templateUser = "AllUser";
    public static final String templateDevice = TemplatePath.getTemplateDeviceFromDpi(AppConfigs.m_dpi);
    /**
     * A null or empty keyword means no filtering.
     */
    public String templateFilterKeyWord;

    private TemplateItemRecyclerViewAdapter.OnClickListener templateItemClickListener = new TemplateItemRecyclerViewAdapter.OnClickListener() {
        @Override
        public void onTemplateItemClicked(int position) {
            TemplateItem templateItem = templateItems.get(position);
            // The form content is read at click time and attached to the item before it travels as
            // an extra, so the editor receives the stored content.
            String formContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
            TemplateForm templateForm = new TemplateForm(formContent);
            templateItem.m_templateForm = templateForm;
            Intent intent = new Intent(getContext(), EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateItem", templateItem);
            startActivity(intent);
        }

        @Override
        public void onDeleteButtonClick(int position) {
            // The path is captured before the dialog opens, so the OK callback deletes this
            // template even if the list is rebuilt meanwhile.
            final TemplatePath templatePath = templateItems.get(position).m_templatePath;
            new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_are_you_sure_you_want_to_delete_the_template).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TemplateManager.deleteTemplateFromPath(templateStorage, templatePath);
                    // Reloading the current category removes the deleted row.
                    clickCurrentTemplateCategory();
                }
            }).setNegativeButton(R.string.dialog_cancel, null)
                    .show();
        }

        @Override
        public void onPrintButtonClick(int position) {
            TemplateItem templateItem = templateItems.get(position);
            String templateName = templateItem.m_templatePath.m_templateName;
            // No data item extra is passed, so the print screen starts from an empty map and the
            // template defaults.
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
            Intent intent = new Intent(getActivity(), PrintTemplateActivity.class);
            intent.putExtra(PrintTemplateActivity.Extra_TemplateName, templateName);
            intent.putExtra(PrintTemplateActivity.Extra_TemplateFormContent, templateFormContent);
            startActivity(intent);
        }

        @Override
        public void onDownloadButtonClick(int position) {
            TemplateItem templateItem = templateItems.get(position);
            String templateName = templateItem.m_templatePath.m_templateName;
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateStorage, templateItem.m_templatePath, getContext());
            PrinterTemplatesDownloadUtils.showDownloadTemplateDialog(getActivity(), templateName, templateFormContent);
        }

        @Override
        public void onShareButtonClick(int position) {
            TemplatePath templatePath = templateItems.get(position).m_templatePath;
            ShareTemplateUtils.shareTemplate(getActivity(), templateStorage, templatePath);
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (RadioButton.class.isInstance(v)) {
                RadioButton rb = (RadioButton) v;
                List<TemplatePath> templatePathList;
                // The "All" entry is recognized by its position at index 0, not by its text. Other
                // buttons pass their text as the category name, so it must match the stored
                // category exactly.
                if (radioGroupTemplateCategorys.getChildAt(0) == v) {
                    templatePathList = TemplateManager.getTemplatePathList(templateStorage, templateSource, templateUser, templateDevice, getContext());
                } else {
                    String templateCategory = rb.getText().toString();
                    templatePathList = TemplateManager.getTemplatePathList(templateStorage, templateSource, templateUser, templateDevice, templateCategory, getContext());
                }
                // Cleared in place for the shared adapter. For example, keyword "milk" keeps
                // "Milk-1kg" and "SKIMMILK" and drops "Bread".
                templateItems.clear();
                for (TemplatePath templatePath : templatePathList) {
                    if (templateFilterKeyWord != null && !templateFilterKeyWord.isEmpty()) {
                        if (!StringUtils.containsIgnoreCase(templatePath.m_templateName, templateFilterKeyWord)) {
                            continue;
                        }
                    }
                    TemplateItem templateItem = new TemplateItem();
                    templateItem.m_templateStorage = templateStorage;
                    templateItem.m_templatePath = templatePath;
                    templateItems.add(templateItem);
                }
                templateItemRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_local_templates, container, false);

        recyclerViewLocalTemplates = view.findViewById(R.id.recyclerViewLocalTemplates);
        recyclerViewLocalTemplates.setLayoutManager(new LinearLayoutManager(this.getContext()));
        {
            // The adapter must exist before refreshTemplateCategorys, whose initial click calls
            // notifyDataSetChanged on it.
            templateItemRecyclerViewAdapter = new TemplateItemRecyclerViewAdapter(templateItems, templateItemClickListener);
            recyclerViewLocalTemplates.setAdapter(templateItemRecyclerViewAdapter);
        }

        radioGroupTemplateCategorys = view.findViewById(R.id.radioGroupTemplateCategorys);
        refreshTemplateCategorys();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the checked category on return from the editor or print screen, so edits and new
        // templates appear.
        clickCurrentTemplateCategory();
    }

    private void refreshTemplateCategorys() {
        {
            // The null category and name make this path address the device folder whose category
            // list is read.
            TemplatePath templatePath = new TemplatePath(templateSource, templateUser, templateDevice, null, null);
            List<String> templateCategoryList = TemplateManager.getTemplateCategoryList(templateStorage, templatePath, getContext());
            {
                // Because "All" is always inserted, child 0 exists below even when storage has no
                // categories.
                templateCategoryList.add(0, getResources().getString(R.string.templatecategory_All));
            }
            // Buttons are removed first so repeated calls do not duplicate categories.
            radioGroupTemplateCategorys.removeAllViews();
            for (String templateCategory : templateCategoryList) {
                RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.template_category_list_item, null);
                radioButton.setText(templateCategory);
                radioButton.setOnClickListener(buttonClickListener);
                radioGroupTemplateCategorys.addView(radioButton);
            }
            // performClick checks the "All" button and runs the listener, which fills the list for
            // the first time.
            radioGroupTemplateCategorys.getChildAt(0).performClick();
        }
    }

    /**
     * Does nothing when no button is checked (View.NO_ID). Clicking the checked button re-runs the
     * listener and rebuilds the list.
     */
    public void clickCurrentTemplateCategory() {
        int checkedRadioButtonId = radioGroupTemplateCategorys.getCheckedRadioButtonId();
        if (checkedRadioButtonId != View.NO_ID) {
            View view = radioGroupTemplateCategorys.findViewById(checkedRadioButtonId);
            if (view != null) {
                view.performClick();
            }
        }
    }
}
