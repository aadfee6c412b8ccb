/*
 * Drives the main screen under Robolectric. The nav buttons switch between the local, shared,
 * create and settings fragments, which are found by tag. The local list groups templates by
 * category, filters them by category and by case-insensitive search, and deletes one after a
 * confirm dialog. The shared list shows the shipped templates for the locale, with print only, and
 * sharing opens a chooser. The create form suggests a free name, refuses bad input with a
 * Snackbar, and on success stores its values and opens the editor. Templates are saved before the
 * activity starts so that its lists pick them up.
 */
package com.bratatix.editprint.scalelabel.mylabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.scalelabel.mylabel.Navigation.SettingsFragment;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity;
import com.bratatix.editprint.scalelabel.mylabel.Settings.AppSettings;
import com.bratatix.editprint.scalelabel.mylabel.TemplateEdit.EditTemplateActivity;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SAMPLE = "SharedTemplates/AllUser/300dpi/Food/Price label";

    /**
     * Saves a local template with the content of a shipped one.
     */
    public static void saveLocalTemplate(String category, String name) throws Exception {
        // Reads the shipped price label's content and saves it under LocalTemplates, in the device
        // folder the local list reads; the save must report success.
        String json = TemplateManager.readTemplateFormContentFromPath(1, new TemplatePath("SharedTemplates", "AllUser", "300dpi", "Food", "Price label"), RuntimeEnvironment.getApplication());
        assertTrue(TemplateManager.saveTemplateFormContentToPath(0, new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, category, name), json));
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume to a visible state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.idle();
        return activity;
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> categories(Fragment fragment) {
        RadioGroup group = fragment.getView().findViewById(R.id.radioGroupTemplateCategorys);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) names.add(((RadioButton) group.getChildAt(i)).getText().toString());
        return names;
    }

    private static void clickCategory(Fragment fragment, String name) {
        RadioGroup group = fragment.getView().findViewById(R.id.radioGroupTemplateCategorys);
        // The name must exist: indexOf would give -1, getChildAt(-1) returns null, and the click
        // would throw.
        group.getChildAt(categories(fragment).indexOf(name)).performClick();
    }

    /**
     * The names in a template list, its rows laid out.
     */
    private static List<String> rows(Fragment fragment, int recyclerViewId) {
        RecyclerView recyclerView = fragment.getView().findViewById(recyclerViewId);
        // Laying the list out at 1080 x 1600 makes the RecyclerView bind its rows; only rows that
        // fit in that height exist as children.
        TestViews.layout(recyclerView, 1080, 1600);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            names.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.textViewTemplateName)).getText().toString());
        }
        return names;
    }

    private static View row(Fragment fragment, int recyclerViewId, int position) {
        // Positions count laid-out children, which match list positions while the list sits at its
        // top.
        rows(fragment, recyclerViewId);
        return ((RecyclerView) fragment.getView().findViewById(recyclerViewId)).getChildAt(position);
    }

    @Test
    public void startsOnTheLocalListAndTheButtonsSwitchScreens() {
        MainActivity activity = start();
        String[] tags = {"local", "shared", "create", "settings"};
        int[] buttons = {R.id.buttonNavLocalTemplates, R.id.buttonNavSharedTemplates, R.id.buttonNavCreateTemplate, R.id.buttonNavSettings};
        assertTrue(fragment(activity, "local").isVisible());
        assertFalse(fragment(activity, "shared").isVisible());
        // The buttons are clicked from settings back to local, and after each click only the
        // matching fragment is visible.
        for (int i = 3; i >= 0; i--) {
            activity.findViewById(buttons[i]).performClick();
            for (int j = 0; j < tags.length; j++) assertEquals(tags[j], i == j, fragment(activity, tags[j]).isVisible());
        }
    }

    @Test
    public void localListShowsCategoriesFiltersAndDeletes() throws Exception {
        saveLocalTemplate("Food", "Apple label");
        saveLocalTemplate("Food", "Pear label");
        saveLocalTemplate("Tools", "Hammer");
        MainActivity activity = start();
        Fragment local = fragment(activity, "local");
        assertEquals(List.of("All", "Food", "Tools"), categories(local));
        // With All selected, every saved template is listed.
        assertEquals(List.of("Apple label", "Pear label", "Hammer"), rows(local, R.id.recyclerViewLocalTemplates));
        clickCategory(local, "Tools");
        assertEquals(List.of("Hammer"), rows(local, R.id.recyclerViewLocalTemplates));

        clickCategory(local, "All");
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("APPLE");
        // APPLE finds Apple label regardless of case; the search is then cleared so that the
        // delete below sees every row.
        assertEquals(List.of("Apple label"), rows(local, R.id.recyclerViewLocalTemplates));
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("");

        // Row 1 is Pear label; its delete button asks for confirmation first.
        row(local, R.id.recyclerViewLocalTemplates, 1).findViewById(R.id.buttonDeleteTemplate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_are_you_sure_you_want_to_delete_the_template), shadowOf(dialog).getTitle().toString());
        // Confirming removes the row and the stored template, which then reads back as null.
        TestViews.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Apple label", "Hammer"), rows(local, R.id.recyclerViewLocalTemplates));
        assertNull(TemplateManager.readTemplateFormContentFromPath(0, new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, "Food", "Pear label"), activity));
    }

    @Test
    public void sharedListShowsTheShippedTemplatesWithoutDeleteOrShare() {
        MainActivity activity = start();
        activity.findViewById(R.id.buttonNavSharedTemplates).performClick();
        Fragment shared = fragment(activity, "shared");
        // Under the default locale, the shipped templates fall into Food and Logistics.
        assertEquals(List.of("All", "Food", "Logistics"), categories(shared));
        assertEquals(List.of("Price label", "Parcel label"), rows(shared, R.id.recyclerViewSharedTemplates));
        View row = row(shared, R.id.recyclerViewSharedTemplates, 0);
        // Shipped templates can be printed but have no delete or share button.
        assertEquals(View.GONE, row.findViewById(R.id.buttonDeleteTemplate).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.buttonShareTemplate).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.buttonPrintTemplate).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh")
    public void sharedListUnderAChineseLocaleShowsTheChineseTemplates() {
        // Under the zh qualifier the shared list shows the Chinese set instead: a single Food
        // template.
        MainActivity activity = start();
        Fragment shared = fragment(activity, "shared");
        assertEquals(List.of("All", "Food"), categories(shared));
        assertEquals(List.of("Price label zh"), rows(shared, R.id.recyclerViewSharedTemplates));
    }

    @Test
    public void shareHandsTheTemplateToTheShareSheet() throws Exception {
        saveLocalTemplate("Food", "Apple label");
        MainActivity activity = start();
        row(fragment(activity, "local"), R.id.recyclerViewLocalTemplates, 0).findViewById(R.id.buttonShareTemplate).performClick();
        // Share opens a chooser around an ACTION_SEND intent whose subject is the template name
        // and whose text carries the template's content.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Apple label", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"Product\""));
    }

    @Test
    public void createFormSuggestsAFreeNameAndRefusesBadInput() throws Exception {
        // With Template1 saved, the form suggests Template2; width and height default to 40 and
        // 30.
        saveLocalTemplate("Default", "Template1");
        MainActivity activity = start();
        activity.findViewById(R.id.buttonNavCreateTemplate).performClick();
        View form = fragment(activity, "create").getView();
        EditText name = form.findViewById(R.id.editTextTemplateName);
        EditText width = form.findViewById(R.id.editTextTemplateWidth);
        EditText height = form.findViewById(R.id.editTextTemplateHeight);
        assertEquals("Template2", name.getText().toString());
        assertEquals("40", width.getText().toString());
        assertEquals("30", height.getText().toString());

        // Rows are name, width, height and the expected message. A name with a reserved character,
        // or a blank name, gets a name message; an empty or non-numeric size gets the bad-data
        // message; a size outside 1 to 1000, such as 1001 or 0.5, gets the bad-size message.
        String badData = "输入数据不合法，请检查输入的数据。";
        String badSize = "标签尺寸不合法，请检查设置的标签尺寸，范围[1,1000]。";
        String[][] bad = {{"a/b", "40", "30", "The template name must not contain \\ / : * ? \" < > |"}, {" ", "40", "30", "The template name is empty."},
                {"Label", "", "30", badData}, {"Label", "wide", "30", badData}, {"Label", "40", "1001", badSize}, {"Label", "0.5", "30", badSize}};
        for (String[] input : bad) {
            name.setText(input[0]);
            width.setText(input[1]);
            height.setText(input[2]);
            form.findViewById(R.id.buttonCreateTemplate).performClick();
            // Material keeps one Snackbar queue for the whole JVM: a bar shows only once the bar
            // before it, maybe one an earlier test left, has slid away. So the clock runs on until
            // this bar is in, and after the check until it has timed out (2.75 s) and gone.
            TestViews.idleFor(1000);
            // A refused form opens no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The Snackbar's text is looked for among all texts in the window's view tree.
            assertTrue(input[3], TestViews.texts(activity.getWindow().getDecorView()).contains(input[3]));
            TestViews.idleFor(4000);
            assertFalse(input[3], TestViews.texts(activity.getWindow().getDecorView()).contains(input[3]));
        }
    }

    @Test
    public void createFormSavesTheDefaultsAndOpensTheEditor() {
        MainActivity activity = start();
        activity.findViewById(R.id.buttonNavCreateTemplate).performClick();
        View form = fragment(activity, "create").getView();
        ((EditText) form.findViewById(R.id.editTextTemplateWidth)).setText("62.5");
        ((EditText) form.findViewById(R.id.editTextTemplateHeight)).setText("29");
        ((android.widget.Spinner) form.findViewById(R.id.spinnerPagePrintSpeed)).setSelection(5);
        form.findViewById(R.id.buttonCreateTemplate).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The editor receives the new template as a Serializable extra; with no saved templates,
        // its name is Template1.
        assertEquals(EditTemplateActivity.class.getName(), intent.getComponent().getClassName());
        TemplateItem item = (TemplateItem) intent.getSerializableExtra("Extra_TemplateItem");
        assertEquals("Template1", item.m_templatePath.m_templateName);
        // The JSON carries the width exactly as typed, 62.5, and the height 29.
        assertTrue(item.m_templateForm.m_templateFormJsonString.contains("\"m_mmw\":62.5,\"m_mmh\":29"));
        // Spinner selection 5 appears in the JSON as a print speed of 5 inches per second.
        assertTrue(item.m_templateForm.m_templateFormJsonString.contains("\"m_printSpeed_inchPerSecond\":5"));
        // The typed width is also kept in the app settings.
        assertEquals(62.5, AppSettings.getCreateTemplatePageLayout(activity).m_templateWidth, 0);
        assertEquals(125, AppSettings.getCreateTemplatePrintSpeed(activity));
        // The next form shows the saved size as it was typed.
        form = fragment(start(), "create").getView();
        assertEquals("62.5", ((EditText) form.findViewById(R.id.editTextTemplateWidth)).getText().toString());
    }

    @Test
    public void settingsShowsTheStatusAndVersionAndOpensTheConnectionScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.buttonNavSettings).performClick();
        View settings = ((SettingsFragment) fragment(activity, "settings")).getView();
        assertEquals("Not connected", ((TextView) settings.findViewById(R.id.textViewPrinter)).getText().toString());
        assertEquals("2.0.0.20211112", ((TextView) settings.findViewById(R.id.textViewVersion)).getText().toString());
        settings.findViewById(R.id.linearLayoutPrinter).performClick();
        assertEquals(ConnectPrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
