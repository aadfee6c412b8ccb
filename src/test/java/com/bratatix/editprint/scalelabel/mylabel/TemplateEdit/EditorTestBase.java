/*
 * Lets editor tests launch EditTemplateActivity with a TemplateItem in its intent, then reach its
 * label page, items and latest dialog. openLocalTemplate saves a local template through
 * MainActivityTest and reads its form content back from storage 0. It then hands the item to open,
 * which builds the activity through setup and drains the main looper. Every helper after that
 * reads the activity field or the latest dialog, so open must run first. The dialog helpers act on
 * whichever dialog was shown last, so a test must open the intended dialog before calling setText,
 * setSpinner or ok.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSLabelView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.scalelabel.mylabel.MainActivityTest;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateForm;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.TestViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Opens the editor as the local list does and works its toolbar and dialogs.
 */
public class EditorTestBase {
    /**
     * Kept so subclasses can drive the lifecycle further; both fields stay null until open runs.
     */
    protected ActivityController<EditTemplateActivity> controller;
    protected EditTemplateActivity activity;

    /**
     * Opens the local template Food/Apple label, a copy of the shipped Price label.
     */
    protected void openLocalTemplate() throws Exception {
        // The template has to be on storage before readTemplateFormContentFromPath can load it
        // from the same path below.
        MainActivityTest.saveLocalTemplate("Food", "Apple label");
        TemplatePath path = new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, "Food", "Apple label");
        TemplateItem item = new TemplateItem();
        // Storage 0 matches the storage number passed to readTemplateFormContentFromPath, so the
        // item and its form content refer to one stored template.
        item.m_templateStorage = 0;
        item.m_templatePath = path;
        item.m_templateForm = new TemplateForm(TemplateManager.readTemplateFormContentFromPath(0, path, RuntimeEnvironment.getApplication()));
        open(item);
    }

    protected void open(TemplateItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTemplateActivity.class).putExtra("Extra_TemplateItem", item);
        // setup takes the activity through create, start and resume; the idle after it runs what
        // those steps posted to the main looper, so the label page exists before page() is called.
        controller = Robolectric.buildActivity(EditTemplateActivity.class, intent).setup();
        activity = controller.get();
        TestViews.idle();
    }

    protected DSPageView page() {
        // Assumes the label view is the first child of layoutLabel; any other view there makes the
        // cast throw ClassCastException.
        return ((DSLabelView) ((ViewGroup) activity.findViewById(R.id.layoutLabel)).getChildAt(0)).getPageView();
    }

    protected EPLPageData pageData() {
        // The cast holds only while the page's data is EPL page data.
        return (EPLPageData) page().m_pageData;
    }

    protected List<DSItemView> items() {
        return DSUtils.getPageViewAllChildItemViews(page());
    }

    protected List<DSItemView> selected() {
        return DSUtils.getPageViewSelectedChildItemViews(page());
    }

    protected void click(int id) {
        // performClick runs the handler at once; idle then runs whatever the handler posted, such
        // as showing a dialog.
        activity.findViewById(id).performClick();
        TestViews.idle();
    }

    protected void select(DSItemView item) {
        // Unlike click, no idle follows, so anything the selection posts runs only at the next
        // idle.
        DSUtils.selectOnlyOneItemViewInPageView(page(), item);
    }

    protected Dialog dialog() {
        // Returns the most recently shown dialog, so once a second dialog opens, the helpers below
        // no longer reach the first.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Throws NullPointerException when no dialog has been shown or the id is not in its layout.
     */
    protected void setText(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    protected void setSpinner(int id, int position) {
        ((Spinner) dialog().findViewById(id)).setSelection(position);
    }

    protected int spinner(int id) {
        return ((Spinner) dialog().findViewById(id)).getSelectedItemPosition();
    }

    protected void ok() {
        // Goes through TestViews.clickDialogButton, which casts the latest dialog to AlertDialog
        // and idles after the click.
        TestViews.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected void cancel() {
        TestViews.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
    }

    protected void clickIn(int id) {
        // Clicks a view inside the dialog's own layout rather than one of its standard buttons.
        dialog().findViewById(id).performClick();
        TestViews.idle();
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return visibility(id) == View.VISIBLE;
    }
}
