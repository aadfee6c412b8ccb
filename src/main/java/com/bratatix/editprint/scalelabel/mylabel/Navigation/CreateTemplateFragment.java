/*
 * Collects a new template's name, width, height and three print options, checks them, keeps them
 * as the defaults for next time, and opens the template editor on a blank page of that size.
 * onResume refills the form from AppSettings, so each return to the fragment shows the last kept
 * size and options along with a freshly generated name. onClick runs its checks in order and stops
 * at the first failure with a snackbar message. Only after every check passes are the settings
 * written and the editor started.
 */
package com.bratatix.editprint.scalelabel.mylabel.Navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLPageLayout;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.Settings.AppConfigs;
import com.bratatix.editprint.scalelabel.mylabel.Settings.AppSettings;
import com.bratatix.editprint.scalelabel.mylabel.TemplateCreate.TemplateCreateUtils;
import com.bratatix.editprint.scalelabel.mylabel.TemplateEdit.EditTemplateActivity;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateForm;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.Utils.SnackBarUtils;

public class CreateTemplateFragment extends Fragment implements View.OnClickListener {

    private EditText editTextTemplateName;
    private EditText editTextTemplateWidth;
    private EditText editTextTemplateHeight;
    private Spinner spinnerPagePrintSpeed;
    private Spinner spinnerPagePrintDensity;
    private Spinner spinnerPageUpsideDownPrint;
    private Button buttonCreateTemplate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_template, container, false);
        editTextTemplateName = view.findViewById(R.id.editTextTemplateName);
        editTextTemplateWidth = view.findViewById(R.id.editTextTemplateWidth);
        editTextTemplateHeight = view.findViewById(R.id.editTextTemplateHeight);
        spinnerPagePrintSpeed = view.findViewById(R.id.spinnerPagePrintSpeed);
        spinnerPagePrintDensity = view.findViewById(R.id.spinnerPagePrintDensity);
        spinnerPageUpsideDownPrint = view.findViewById(R.id.spinnerPageUpsideDownPrint);
        buttonCreateTemplate = view.findViewById(R.id.buttonCreateTemplate);
        // The fragment itself is the listener, and onClick tells this button apart by comparing
        // the clicked view with the field.
        buttonCreateTemplate.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so a name typed earlier is replaced by a
        // newly generated one when the user comes back.
        loadUiFromSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v == buttonCreateTemplate) {
            // The category comes from settings, not from the form; the user only edits the part of
            // the name after it.
            String category = AppSettings.getCreateTemplateCategory(getContext());
            String name = editTextTemplateName.getText().toString().trim();

            // The trimmed name is validated alone, so an empty name is refused even though the
            // category is never empty; category plus name is validated for the category's
            // characters too.
            String templateName = category + name;
            if (TemplateCreateUtils.ValidateTemplateName(getActivity(), name) == false
                    || TemplateCreateUtils.ValidateTemplateName(getActivity(), templateName) == false) {
                return;
            }
            // Writes back the category it just read, so it is stored only once a creation has
            // passed both name checks.
            AppSettings.setCreateTemplateCategory(getContext(), category);

            EPLPageLayout layout = new EPLPageLayout();
            // A false result means a size field could not be parsed, for example empty text; range
            // checks come after this.
            if (saveUiToPageLayout(layout) == false) {
                SnackBarUtils.showMessage(getActivity(), "输入数据不合法，请检查输入的数据。");
                return;
            }
            // The form fills in only sizes, so these counts are whatever a new EPLPageLayout
            // holds.
            if (layout.m_labelRowCount > 0 && layout.m_labelColumnCount > 0) {

            } else {
                SnackBarUtils.showMessage(getActivity(), "标签数量不合法，请检查设置的标签数量。");
                return;
            }

            // Bounds are inclusive, so 1 and 1000 pass while 0.5 or 1000.1 fail. Paper and
            // template sizes are read from the same two fields, so this in effect checks width and
            // height.
            if (layout.m_paperWidth < 1.000 || layout.m_paperWidth > 1000 ||
                    layout.m_paperHeight < 1.000 || layout.m_paperHeight > 1000 ||
                    layout.m_templateWidth < 1.000 || layout.m_templateWidth > 1000 ||
                    layout.m_templateHeight < 1.000 || layout.m_templateHeight > 1000) {
                SnackBarUtils.showMessage(getActivity(), "标签尺寸不合法，请检查设置的标签尺寸，范围[1,1000]。");
                return;
            }

            AppSettings.setCreateTemplatePageLayout(getContext(), layout);
            // Settings keep the speed position times 25 and the density position minus 1, and
            // loadUiFromSettings reverses both. For example, speed position 3 is stored as 75 and
            // reselected as 75 / 25 = 3, and density position 0 is stored as -1 and reselected as
            // 0.
            AppSettings.setCreateTemplatePrintSpeed(getContext(), spinnerPagePrintSpeed.getSelectedItemPosition() * 25);
            AppSettings.setCreateTemplatePrintDensity(getContext(), spinnerPagePrintDensity.getSelectedItemPosition() - 1);
            AppSettings.setCreateTemplateUpsideDownPrint(getContext(), spinnerPageUpsideDownPrint.getSelectedItemPosition()==1);

            // Builds an empty page whose size is the template size, and serializes it as the
            // starting content the editor opens.
            DSPageView pageView = new DSPageView(getContext());
            pageView.m_pageData = new EPLPageData();
            pageView.m_pageLayout = layout;
            pageView.m_dpi = AppConfigs.m_dpi;
            pageView.m_mmw = layout.m_templateWidth;
            pageView.m_mmh = layout.m_templateHeight;

            EPLPageData pageData = (EPLPageData) pageView.m_pageData;
            pageData.m_printSpeed_inchPerSecond = spinnerPagePrintSpeed.getSelectedItemPosition();
            pageData.m_printDensity = spinnerPagePrintDensity.getSelectedItemPosition() - 1;
            pageData.m_upsideDownPrint = spinnerPageUpsideDownPrint.getSelectedItemPosition() == 1;

            String contentString = EPLUtils.serializePageViewToJsonString(pageView);
            TemplateForm templateForm = new TemplateForm(contentString);
            // Root "LocalTemplates", user "AllUser", device and category are the same values
            // loadUiFromSettings passes to GenerateValidTemplateName, so the suggested name
            // belongs to the place the template is put.
            TemplatePath templatePath = new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, category, name);
            TemplateItem templateItem = new TemplateItem(LocalTemplatesFragment.templateStorage, templatePath, templateForm);

            // The editor gets the whole item, with storage, path and serialized content, as one
            // extra under "Extra_TemplateItem".
            Intent intent = new Intent(getContext(), EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateItem", templateItem);
            startActivity(intent);
        }
    }

    private void loadUiFromSettings() {
        String category = AppSettings.getCreateTemplateCategory(getContext());
        String templateNamePrefix = TemplateCreateUtils.GetTemplateNamePrefix(getContext());
        String name = TemplateCreateUtils.GenerateValidTemplateName(LocalTemplatesFragment.templateStorage, "LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, category, templateNamePrefix);

        editTextTemplateName.setText(name);
        EPLPageLayout layout = AppSettings.getCreateTemplatePageLayout(getContext());
        loadUiFromPageLayout(layout);
        // Integer division turns the stored value back into a spinner position, and the density
        // offset of +1 undoes the -1 applied in onClick.
        spinnerPagePrintSpeed.setSelection(AppSettings.getCreateTemplatePrintSpeed(getContext()) / 25);
        spinnerPagePrintDensity.setSelection(AppSettings.getCreateTemplatePrintDensity(getContext()) + 1);
        spinnerPageUpsideDownPrint.setSelection(AppSettings.getCreateTemplateUpsideDownPrint(getContext()) ? 1 : 0);
    }

    private void loadUiFromPageLayout(EPLPageLayout layout) {
        // Shown exactly, without trailing zeros, so 40.5 appears as "40.5" and 40 as "40". The
        // plain string keeps the digits independent of the device language.
        editTextTemplateWidth.setText(java.math.BigDecimal.valueOf(layout.m_templateWidth).stripTrailingZeros().toPlainString());
        editTextTemplateHeight.setText(java.math.BigDecimal.valueOf(layout.m_templateHeight).stripTrailingZeros().toPlainString());
    }

    private boolean saveUiToPageLayout(EPLPageLayout layout) {
        try {
            // Width and height each fill both the paper and the template fields. Any parse
            // failure, such as empty text or "abc", is caught and returned as false. Fields
            // assigned before the failure stay set, but onClick then drops the layout.
            layout.m_paperWidth = Double.parseDouble(editTextTemplateWidth.getText().toString());
            layout.m_paperHeight = Double.parseDouble(editTextTemplateHeight.getText().toString());
            layout.m_templateWidth = Double.parseDouble(editTextTemplateWidth.getText().toString());
            layout.m_templateHeight = Double.parseDouble(editTextTemplateHeight.getText().toString());
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }


}
