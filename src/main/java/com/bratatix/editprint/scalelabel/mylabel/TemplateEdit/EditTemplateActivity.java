/*
 * Runs a label template editor: the template arrives in the launching intent, its JSON form is
 * loaded into a DSPageView inside a DSLabelView, and every toolbar click, item drag and dialog
 * then edits that one page view. Almost all controls are routed through a single onClick switch
 * keyed on view id. The page's selection callback shows or hides the properties, font, line,
 * text-input, align and distribute bars to match the current selection. Page changes end by
 * staging a snapshot with the undo/redo manager, whose listener turns the page into JSON bytes and
 * rebuilds it on undo or redo. Saving writes the JSON to local template storage and resets that
 * history, and results from the image, logo and scan activities add bitmap items or insert scanned
 * text.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSLabelView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLPageLayout;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLStringDataField;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.Utils.DensityUtils;
import java.util.List;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBarcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemQrcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemTextV1;
import com.bratatix.editprint.scalelabel.mylabel.TemplateCreate.TemplateCreateUtils;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplatePrint.EPLPrintUtils;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.UIExtend.ComboBox;
import com.bratatix.editprint.scalelabel.mylabel.Utils.ImageUtils;
import com.bratatix.editprint.scalelabel.mylabel.Utils.ScanUtils;
import com.bratatix.editprint.scalelabel.mylabel.Utils.SnackBarUtils;
import com.bratatix.editprint.scalelabel.mylabel.Utils.StringArrayUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;

/**
 * Editor screen for one label template, passed in under Extra_TemplateItem. Edits that change the
 * page (text typing, item drags, stretch drags) stage a snapshot in the undo/redo manager.
 * <p>
 * This activity edits one label template shown in a DSPageView. Every toolbar button goes through
 * onClick. Actions that change the page end with mUndoRedoManager.Stage(). Zoom, selection, lock
 * and print actions do not call it.
 */
public class EditTemplateActivity extends AppCompatActivity
        implements View.OnClickListener, DSPageView.DSPageViewSelectionChangedListener {
    /**
     * Intent extra key under which the caller passes the TemplateItem to edit. onCreate reads it
     * with getSerializableExtra and casts it without a null check, so a launch without this extra
     * cannot open the editor.
     */
    public static final String Extra_TemplateItem = "Extra_TemplateItem";
    private static final String TAG = "EditTemplateActivity";

    /**
     * The template being edited, as read from the launching intent. Its stored JSON string is the
     * baseline the return button compares against to decide whether to ask about saving, and a
     * successful save overwrites that string, its storage and its path fields.
     */
    private TemplateItem mTemplateItem;
    /**
     * There is one undo history for the activity's lifetime, reset after each successful save.
     * Created with the activity but unusable until onCreate sets its staging directory and
     * listener and calls Reset().
     */
    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();
    /**
     * Page-wide print settings, counters and variables. onCreate creates it and hands the same
     * instance to the page view, and the page-setup, counters and variables dialogs read and write
     * it directly. New text, barcode and QR items also use it to translate their stored string.
     */
    private EPLPageData mPageData;
    /**
     * Page layout object created with the page data in onCreate and shared with the page view. The
     * page-setup dialog re-initialises it from the new page width and height before the page view
     * relayouts.
     */
    private EPLPageLayout mPageLayout;
    /**
     * The editable page, obtained from the label view in onCreate. Nearly every handler tests it
     * for null before use, and its m_mmw, m_mmh, m_dpi and m_scale fields feed the sizing of new
     * items and images.
     */
    private DSPageView mPageView;
    /**
     * Scrollable host of the page view, added to layoutLabel in onCreate. Zooming goes through it
     * (setPageScale, setPageScaleToFitWidth) rather than through the page view.
     */
    private DSLabelView mLabelView;

    /**
     * Container for the label view. A click on it that reaches this activity clears the current
     * selection.
     */
    private RelativeLayout layoutLabel;
    private LinearLayout llReturn;
    private LinearLayout llSave;
    private LinearLayout llRotate;
    private LinearLayout llPrint;
    private LinearLayout llSelectAll;
    private LinearLayout llSingleSelection;
    private LinearLayout llMultiSelection;
    private LinearLayout llUndo;
    private LinearLayout llRedo;
    private LinearLayout llZoomIn;
    private LinearLayout llZoomOut;
    private LinearLayout llZoomFit;
    private LinearLayout llText;
    private LinearLayout llBarcode;
    private LinearLayout llQrcode;
    private LinearLayout llRect;
    private LinearLayout llLine;
    private LinearLayout llBox;
    private LinearLayout llImage;
    private LinearLayout llLogo;
    private LinearLayout llPage;
    private LinearLayout llSetup;
    private LinearLayout llVariables;
    private LinearLayout llCounters;
    /**
     * Row made visible whenever at least one item is selected and made invisible (keeping its
     * space) when nothing is selected, driven by selectionChanged.
     */
    private LinearLayout llPropertiesBar;
    private LinearLayout llProperties;
    /**
     * Text-input row, visible only when exactly one item is selected and that item's data is an
     * EPLStringData; inside it, etText and the scan button appear just for a single plain field.
     */
    private LinearLayout llTextInput;
    /**
     * Line angle controls, shown by selectionChanged for a single selected item of type 5 or 11.
     */
    private HorizontalScrollView svLineControl;
    /**
     * Font size controls, shown for a single selected item of type 1 or 8, or for a multiple
     * selection containing at least one such item.
     */
    private HorizontalScrollView svFontControl;
    /**
     * Quick text box for the single selected item. selectionChanged fills it with the watcher
     * detached, and the watcher writes typed text back into the item; scan results are inserted
     * here too, so they reach the item through the same watcher.
     */
    private EditText etText;
    private LinearLayout llScan;
    private LinearLayout llEditField;
    private LinearLayout llLineDegree0;
    private LinearLayout llLineDegree90;
    private LinearLayout llLineDegree45;
    private LinearLayout llLineDegree135;
    private LinearLayout llTextSizePlus;
    private LinearLayout llTextSizeMinus;
    /**
     * Edit bar (copy, delete, order, lock, move); visible whenever anything is selected, invisible
     * otherwise.
     */
    private HorizontalScrollView svEditBar;
    private LinearLayout llCopy;
    private LinearLayout llDelete;
    private LinearLayout llMoveToTop;
    private LinearLayout llMoveToBottom;
    private LinearLayout llLock;
    private LinearLayout llUnlock;
    private LinearLayout llMoveLeft;
    private LinearLayout llMoveRight;
    private LinearLayout llMoveUp;
    private LinearLayout llMoveDown;
    private LinearLayout llLayoutHorizontalCenter;
    private LinearLayout llLayoutVerticalCenter;
    private LinearLayout llAlign;
    private LinearLayout llAlignLeft;
    private LinearLayout llAlignRight;
    private LinearLayout llAlignVerticalCenter;
    private LinearLayout llAlignTop;
    private LinearLayout llAlignBottom;
    private LinearLayout llAlignHorizontalCenter;
    private LinearLayout llDistribute;
    private LinearLayout llDistributeHorizontalSpacing;
    private LinearLayout llDistributeVerticalSpacing;

    /**
     * Drag handles for stretching the selected item to the right and downward. Both are 40 dp
     * squares built in onCreate and handed to the page view; their drags report through
     * onStretchButtonTouchEvent.
     */
    private ImageView ivStretchRight;
    private ImageView ivStretchBottom;

    /**
     * Request codes for the camera permission request and the three activity results;
     * onRequestPermissionsResult and onActivityResult switch on them to route each reply.
     */
    private static final int RequestCode_RequestCameraPermission = 2;
    private static final int RequestCode_ScanBarcodeAndQrcode = 3;
    private static final int RequestCode_SelectLogo = 4;
    private static final int RequestCode_SelectImage = 1;

    /**
     * Writes text typed into etText back into the single selected item. It acts only when the
     * item's string splits into exactly one field of type 0; an item holding variables or several
     * fields is edited through the field dialog instead.
     */
    private TextWatcher etTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Queried on every keystroke, so the watcher follows whatever is selected at the
            // moment of typing, not what was selected when etText was filled.
            List<DSItemView> selectedItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);

            // A do/while(false) block used so each failed precondition can leave with break
            // instead of nested ifs; the loop body runs exactly once.
            do {
                if (selectedItemViews.size() != 1) {
                    break;
                }

                final DSItemView dsItemView = selectedItemViews.get(0);
                if (!(dsItemView.m_itemData instanceof EPLStringData)) {
                    break;
                }

                EPLStringData eplStringData = (EPLStringData) dsItemView.m_itemData;
                List<EPLStringDataField> fields = EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(eplStringData.m_str);
                // Only a single field of type 0 is edited directly from the text box
                if (!(fields.size() == 1 && fields.get(0).m_fieldType == 0)) {
                    break;
                }

                EPLStringDataField eplStringDataField = fields.get(0);

                // Leaves without changes when the box already matches the field. Without this
                // guard an unchanged text event would still rewrite the item and push a duplicate
                // undo snapshot.
                if (eplStringDataField.m_fieldContent.compareTo(charSequence.toString()) == 0) {
                    break;
                }
                // The field list is rebuilt into the item's single string so the stored format
                // stays the one EPLPageData produces; for example typing "AB" into a one-field
                // item replaces that field's content and recombines the list of one.
                eplStringDataField.m_fieldContent = charSequence.toString();
                eplStringData.m_str = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields);
                // After m_str changes, the page view is asked to retranslate this one item so what
                // is drawn reflects the new string before the snapshot is taken.
                EPLUtils.translatePageViewChildItemViewItemData(mPageView, dsItemView);
                // Every accepted keystroke stages its own snapshot, so typing five characters
                // yields five undo steps.
                mUndoRedoManager.Stage();
            } while (false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Connects the undo/redo manager to this page: it supplies the current state as bytes and
     * applies a state when the manager moves through its history.
     */
    private DSUtils.DSUndoRedoManager.DSUndoRedoListener mUndoRedoListener = new DSUtils.DSUndoRedoManager.DSUndoRedoListener() {
        @Override
        public byte[] onGetCurrentState() {
            // A snapshot is the page's full JSON serialization; getBytes and new String in
            // onCurrentStateChanged both use the platform default charset, so a round trip
            // restores the same text.
            return EPLUtils.serializePageViewToJsonString(mPageView).getBytes();
        }

        @Override
        public void onCurrentStateChanged(byte[] state) {
            if (state != null) {
                // A null state is ignored, leaving the page as it is; otherwise the whole page,
                // items included, is rebuilt from the stored JSON.
                EPLUtils.deserializePageViewFromJsonString(mPageView, new String(state));
                // Rebuilding can change the page size (for example after a rotate is undone), so
                // the view is refit to its width after each restore.
                llZoomFit.performClick();
            }
        }

        @Override
        public void onUndoRedoListChanged() {
            // Only logs how many undo and redo entries the manager holds; nothing in the UI reacts
            // to list changes.
            Log.i(TAG, "Undo:" + mUndoRedoManager.m_undoFileList.size() + " Redo:" + mUndoRedoManager.m_redoFileList.size());
        }
    };

    /**
     * Turns finished drags of items and of stretch handles into undo steps. A tap (down then up
     * with no move) stages nothing.
     */
    private DSPageView.DSPageViewTouchEventListener mPageViewTouchEventListener = new DSPageView.DSPageViewTouchEventListener() {
        // One flag shared by item and stretch-handle events; set on any move and cleared on every
        // up, so each gesture is judged on its own.
        private boolean isMoved;

        @Override
        public void onPageViewTouchEvent(DSPageView pageView, MotionEvent event) {
        }

        @Override
        public void onItemViewTouchEvent(DSItemView itemView, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    isMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Staging on release rather than on each move gives one undo step per drag
                    // instead of one per motion event.
                    if (isMoved) {
                        mUndoRedoManager.Stage();
                    }
                    isMoved = false;
                    break;
            }
        }

        @Override
        public void onStretchButtonTouchEvent(View stretchButtonView, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    isMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMoved) {
                        mUndoRedoManager.Stage();
                    }
                    isMoved = false;
                    break;
            }
        }
    };

    /**
     * Builds the editor: binds and wires the controls, creates the label and page views with
     * default page values, loads the template JSON, prepares the undo history, then schedules a
     * fit-to-width and sets the initial selection mode. The order matters, because the history is
     * reset after loading and the fit waits for layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);

        // Each control is looked up once here; all later handlers use these fields, so every id
        // must exist in activity_edit_template or the later setOnClickListener calls fail.
        layoutLabel = findViewById(R.id.layoutLabel);
        llReturn = findViewById(R.id.llReturn);
        llSave = findViewById(R.id.llSave);
        llRotate = findViewById(R.id.llRotate);
        llPrint = findViewById(R.id.llPrint);
        llSelectAll = findViewById(R.id.llSelectAll);
        llSingleSelection = findViewById(R.id.llSingleSelection);
        llMultiSelection = findViewById(R.id.llMultiSelection);
        llUndo = findViewById(R.id.llUndo);
        llRedo = findViewById(R.id.llRedo);
        llZoomIn = findViewById(R.id.llZoomIn);
        llZoomOut = findViewById(R.id.llZoomOut);
        llZoomFit = findViewById(R.id.llZoomFit);
        llText = findViewById(R.id.llText);
        llBarcode = findViewById(R.id.llBarcode);
        llQrcode = findViewById(R.id.llQrcode);
        llRect = findViewById(R.id.llRect);
        llLine = findViewById(R.id.llLine);
        llBox = findViewById(R.id.llBox);
        llImage = findViewById(R.id.llImage);
        llLogo = findViewById(R.id.llLogo);
        llPage = findViewById(R.id.llPage);
        llSetup = findViewById(R.id.llSetup);
        llVariables = findViewById(R.id.llVariables);
        llCounters = findViewById(R.id.llCounters);
        llPropertiesBar = findViewById(R.id.llPropertiesBar);
        llProperties = findViewById(R.id.llProperties);
        llTextInput = findViewById(R.id.llTextInput);
        svLineControl = findViewById(R.id.svLineControl);
        svFontControl = findViewById(R.id.svFontControl);
        etText = findViewById(R.id.etText);
        llScan = findViewById(R.id.llScan);
        llEditField = findViewById(R.id.llEditField);
        llLineDegree0 = findViewById(R.id.llLineDegree0);
        llLineDegree90 = findViewById(R.id.llLineDegree90);
        llLineDegree45 = findViewById(R.id.llLineDegree45);
        llLineDegree135 = findViewById(R.id.llLineDegree135);
        llTextSizePlus = findViewById(R.id.llTextSizePlus);
        llTextSizeMinus = findViewById(R.id.llTextSizeMinus);
        svEditBar = findViewById(R.id.svEditBar);
        llCopy = findViewById(R.id.llCopy);
        llDelete = findViewById(R.id.llDelete);
        llMoveToTop = findViewById(R.id.llMoveToTop);
        llMoveToBottom = findViewById(R.id.llMoveToBottom);
        llLock = findViewById(R.id.llLock);
        llUnlock = findViewById(R.id.llUnlock);
        llMoveLeft = findViewById(R.id.llMoveLeft);
        llMoveRight = findViewById(R.id.llMoveRight);
        llMoveUp = findViewById(R.id.llMoveUp);
        llMoveDown = findViewById(R.id.llMoveDown);
        llLayoutHorizontalCenter = findViewById(R.id.llLayoutHorizontalCenter);
        llLayoutVerticalCenter = findViewById(R.id.llLayoutVerticalCenter);
        llAlign = findViewById(R.id.llAlign);
        llAlignLeft = findViewById(R.id.llAlignLeft);
        llAlignRight = findViewById(R.id.llAlignRight);
        llAlignVerticalCenter = findViewById(R.id.llAlignVerticalCenter);
        llAlignTop = findViewById(R.id.llAlignTop);
        llAlignBottom = findViewById(R.id.llAlignBottom);
        llAlignHorizontalCenter = findViewById(R.id.llAlignHorizontalCenter);
        llDistribute = findViewById(R.id.llDistribute);
        llDistributeHorizontalSpacing = findViewById(R.id.llDistributeHorizontalSpacing);
        llDistributeVerticalSpacing = findViewById(R.id.llDistributeVerticalSpacing);

        // Every clickable control shares this activity as listener, and onClick dispatches on the
        // view id. llAlign and llDistribute are looked up but get no listener; they are only shown
        // or hidden as rows.
        layoutLabel.setOnClickListener(this);
        llReturn.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llRotate.setOnClickListener(this);
        llPrint.setOnClickListener(this);
        llSelectAll.setOnClickListener(this);
        llSingleSelection.setOnClickListener(this);
        llMultiSelection.setOnClickListener(this);
        llUndo.setOnClickListener(this);
        llRedo.setOnClickListener(this);
        llZoomIn.setOnClickListener(this);
        llZoomOut.setOnClickListener(this);
        llZoomFit.setOnClickListener(this);
        llText.setOnClickListener(this);
        llBarcode.setOnClickListener(this);
        llQrcode.setOnClickListener(this);
        llRect.setOnClickListener(this);
        llLine.setOnClickListener(this);
        llBox.setOnClickListener(this);
        llImage.setOnClickListener(this);
        llLogo.setOnClickListener(this);
        llPage.setOnClickListener(this);
        llSetup.setOnClickListener(this);
        llVariables.setOnClickListener(this);
        llCounters.setOnClickListener(this);
        llProperties.setOnClickListener(this);
        llScan.setOnClickListener(this);
        llEditField.setOnClickListener(this);
        llLineDegree0.setOnClickListener(this);
        llLineDegree90.setOnClickListener(this);
        llLineDegree45.setOnClickListener(this);
        llLineDegree135.setOnClickListener(this);
        llTextSizePlus.setOnClickListener(this);
        llTextSizeMinus.setOnClickListener(this);
        llCopy.setOnClickListener(this);
        llDelete.setOnClickListener(this);
        llMoveToTop.setOnClickListener(this);
        llMoveToBottom.setOnClickListener(this);
        llLock.setOnClickListener(this);
        llUnlock.setOnClickListener(this);
        llMoveLeft.setOnClickListener(this);
        llMoveRight.setOnClickListener(this);
        llMoveUp.setOnClickListener(this);
        llMoveDown.setOnClickListener(this);
        llLayoutHorizontalCenter.setOnClickListener(this);
        llLayoutVerticalCenter.setOnClickListener(this);
        llAlignLeft.setOnClickListener(this);
        llAlignRight.setOnClickListener(this);
        llAlignVerticalCenter.setOnClickListener(this);
        llAlignTop.setOnClickListener(this);
        llAlignBottom.setOnClickListener(this);
        llAlignHorizontalCenter.setOnClickListener(this);
        llDistributeHorizontalSpacing.setOnClickListener(this);
        llDistributeVerticalSpacing.setOnClickListener(this);

        // The label view is created in code and added to layoutLabel; the page view used
        // everywhere else comes from it.
        mLabelView = new DSLabelView(EditTemplateActivity.this);
        layoutLabel.addView(mLabelView);

        mPageView = mLabelView.getPageView();
        // Starting page values: 48 by 30, 203 dpi, scale 1.0. They are set before the template
        // JSON is applied below, which works on this same page view.
        mPageView.m_mmw = 48;
        mPageView.m_mmh = 30;
        mPageView.m_dpi = 203;
        mPageView.m_scale = 1.0;
        // The selection listener is this activity (selectionChanged) and the touch listener drives
        // drag staging; both are registered before the template is loaded.
        mPageView.registerSelectionChangedListener(this);
        mPageView.registerTouchEventListener(mPageViewTouchEventListener);

        // Fresh page data and layout objects are given to the page view and kept in fields, so
        // dialogs edit the same objects the page view holds.
        mPageView.m_pageData = (mPageData = new EPLPageData());
        mPageView.m_pageLayout = (mPageLayout = new EPLPageLayout());

        // Two stretch handles built as image views sized 40 by 40 dp, converted to pixels with
        // DensityUtils, with their icons fitted inside.
        ivStretchRight = new ImageView(this);
        ivStretchRight.setImageResource(R.drawable.stretch_right);
        ivStretchRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivStretchRight.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40), DensityUtils.dp2px(this, 40)));

        ivStretchBottom = new ImageView(this);
        ivStretchBottom.setImageResource(R.drawable.stretch_bottom);
        ivStretchBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivStretchBottom.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40), DensityUtils.dp2px(this, 40)));

        // Handing the handles to the page view lets it place them on the selected item; their
        // touches come back through onStretchButtonTouchEvent.
        mPageView.setStretchButtons(ivStretchRight, ivStretchBottom);

        // The cast assumes the extra holds a TemplateItem; its template form must carry JSON that
        // the page view can read.
        mTemplateItem = (TemplateItem) getIntent().getSerializableExtra(Extra_TemplateItem);

        // Loads the saved template into the page view. The same JSON string stays in mTemplateItem
        // as the return button's baseline.
        EPLUtils.deserializePageViewFromJsonString(mPageView, mTemplateItem.m_templateForm.m_templateFormJsonString);

        // The history needs its staging directory and listener set before Reset; Reset is called
        // after the template is loaded, so whatever it records starts from the loaded page rather
        // than the empty default one.
        mUndoRedoManager.m_stageDirectory = TemplateManager.getTemplatesUndoRedoStagingDirectory();
        mUndoRedoManager.m_listener = mUndoRedoListener;
        mUndoRedoManager.Reset();

        // Fitting to width needs measured view sizes, which exist only after the first layout
        // pass, so the fit is deferred to the first global layout callback.
        mPageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the fit runs once and later layout passes
                // (keyboard, toolbar visibility changes) do not reset the user's zoom.
                mPageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                llZoomFit.performClick();
            }
        });
        // Firing the selection event once sets the toolbars for the initial (empty or loaded)
        // selection before any user action.
        mPageView.triggerSelectionChangedEvent();
        // Simulating a click puts the page in single selection mode (mode 0) and marks that button
        // selected, the same path a user tap takes.
        llSingleSelection.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Central click dispatcher for every toolbar button, keyed on view id. Editing cases change
     * the page and finish with Stage(); several cases open dialogs whose OK handlers do the work
     * later, after this method has returned.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Scanning needs the camera; without permission the request is sent and
            // onRequestPermissionsResult starts the scan once it is granted.
            case R.id.llScan:
                if (ScanUtils.hasCameraPermission(this)) {
                    // The request codes (image, camera permission, scan, logo) must stay
                    // distinct. Android returns them to the activity to tell the results apart.
                    ScanUtils.startScan(this, RequestCode_ScanBarcodeAndQrcode);
                } else {
                    ScanUtils.requestCameraPermission(this, RequestCode_RequestCameraPermission);
                }
                break;
            // Zoom in multiplies the current scale by 1.2 and zoom out by 0.8, so the two are not
            // inverses: from 1.0, in then out gives 0.96.
            case R.id.llZoomIn: {
                if (mPageView != null) {
                    double scale = mPageView.m_scale * 1.2;
                    mLabelView.setPageScale(scale);
                }
                break;
            }
            // Same scaling path as zoom in, with factor 0.8; scales compound, so two taps from 1.0
            // give 0.64.
            case R.id.llZoomOut: {
                if (mPageView != null) {
                    double scale = mPageView.m_scale * 0.8;
                    mLabelView.setPageScale(scale);
                }
                break;
            }
            // Prints from the live page serialized to JSON, so unsaved edits are included in the
            // printout.
            case R.id.llPrint: {
                if (mPageView != null) {
                    EPLPrintUtils.TestPrint(this, EPLUtils.serializePageViewToJsonString(mPageView));
                }
                break;
            }
            // Opens a dialog asking for category and name, prefilled from the current template
            // path; OK writes the current page JSON as a local template.
            case R.id.llSave:
                if (mPageView != null) {
                    View layout = getLayoutInflater().inflate(R.layout.dialog_save_template, null);
                    final ComboBox comboBoxTemplateCategory = layout.findViewById(R.id.comboBoxTemplateCategory);
                    final EditText editTextTemplateName = layout.findViewById(R.id.editTextTemplateName);
                    // The category box offers the known category list but also accepts text typed
                    // in, which is read back with getText on OK.
                    comboBoxTemplateCategory.setData(TemplateCreateUtils.GetTemplateCategoryList(this));
                    comboBoxTemplateCategory.setText(mTemplateItem.m_templatePath.m_templateCategory);
                    editTextTemplateName.setSingleLine(true);
                    editTextTemplateName.setText(mTemplateItem.m_templatePath.m_templateName);
                    new AlertDialog.Builder(this).setView(layout).setTitle(R.string.edittemplate_please_input_template_name).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both values are trimmed; an empty category or name closes the dialog
                            // without saving or any message.
                            String category = comboBoxTemplateCategory.getText().trim();
                            String name = editTextTemplateName.getText().toString().trim();
                            if (category.isEmpty() || name.isEmpty()) {
                                return;
                            }
                            // The name check gets category and name joined into one string; when
                            // it fails, the dialog closes without saving.
                            if (!TemplateCreateUtils.ValidateTemplateName(EditTemplateActivity.this, category + name)) {
                                return;
                            }
                            String jsonStr = EPLUtils.serializePageViewToJsonString(mPageView);
                            // Saved templates go under source "LocalTemplates", user "AllUser" and
                            // the device taken from LocalTemplatesFragment, whatever the
                            // template's original source was.
                            TemplatePath templatePath = new TemplatePath(
                                    "LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice,
                                    category,
                                    name
                            );
                            // On success the in-memory template is updated to the saved JSON,
                            // storage and path, so the return button's comparison later sees no
                            // change and later saves prefill the new name.
                            if (TemplateManager.saveTemplateFormContentToPath(LocalTemplatesFragment.templateStorage, templatePath, jsonStr)) {
                                mTemplateItem.m_templateForm.m_templateFormJsonString = jsonStr;
                                mTemplateItem.m_templateStorage = LocalTemplatesFragment.templateStorage;
                                mTemplateItem.m_templatePath.m_templateSource = "LocalTemplates";
                                mTemplateItem.m_templatePath.m_templateCategory = category;
                                mTemplateItem.m_templatePath.m_templateName = name;
                                // Resetting after a successful save starts a new history from the
                                // saved state; earlier steps can no longer be undone.
                                mUndoRedoManager.Reset();
                                SnackBarUtils.showMessage(EditTemplateActivity.this, R.string.edittemplateactivity_save_to_local_success);
                            } else {
                                // On failure the template item and the history stay untouched, so
                                // the page still counts as modified.
                                SnackBarUtils.showMessage(EditTemplateActivity.this, R.string.edittemplateactivity_save_to_local_failed);
                            }
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            // Leaves the editor, first asking to save when the page differs from the stored JSON.
            // The comparison runs only for templates already held in local storage with source
            // "LocalTemplates"; other templates finish straight away.
            case R.id.llReturn: {
                boolean modified = false;
                // Storage is compared with ==, as the shown code has it, so it must be the same
                // value LocalTemplatesFragment holds.
                if (mTemplateItem.m_templateStorage == LocalTemplatesFragment.templateStorage &&
                        mTemplateItem.m_templatePath.m_templateSource.compareTo("LocalTemplates") == 0) {
                    String jsonStr = EPLUtils.serializePageViewToJsonString(mPageView);
                    // Modification is judged by plain string comparison of serialized JSON: any
                    // difference in the serializer's output, even one without a visible change,
                    // counts as modified.
                    if (jsonStr.compareTo(mTemplateItem.m_templateForm.m_templateFormJsonString) != 0) {
                        modified = true;
                    }
                }
                if (modified) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.edittemplateactivity_current_template_changed_save_or_not)
                            .setPositiveButton(R.string.edittemplateactivity_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Save" reuses the save dialog; the activity stays open after
                                    // saving, so the user leaves with a second return.
                                    llSave.performClick();
                                }
                            })
                            .setNegativeButton(R.string.edittemplateactivity_not_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Not save" closes the editor and drops all unsaved edits.
                                    finish();
                                }
                            }).show();
                } else {
                    finish();
                }
                break;
            }
            // Fit-to-width is triggered programmatically after loading, restoring, page setup and
            // rotation, as well as by the user.
            case R.id.llZoomFit: {
                if (mLabelView != null) {
                    mLabelView.setPageScaleToFitWidth();
                }
                break;
            }
            // Selects every item on the page; no undo step is staged because the page content is
            // unchanged.
            case R.id.llSelectAll: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewAllChildItemViews(mPageView);
                    DSUtils.setItemViewsSelected(childViews, true);
                }
                break;
            }
            // Mode 0 is single selection and mode 1 multiple; the two buttons' selected states are
            // kept mutually exclusive so one always shows which mode is active.
            case R.id.llSingleSelection: {
                if (mPageView != null) {
                    mPageView.m_selectionMode = 0;
                    llSingleSelection.setSelected(true);
                    llMultiSelection.setSelected(false);
                }
                break;
            }
            // Multiple selection mode; the page view reads m_selectionMode when the user taps
            // items.
            case R.id.llMultiSelection: {
                if (mPageView != null) {
                    mPageView.m_selectionMode = 1;
                    llMultiSelection.setSelected(true);
                    llSingleSelection.setSelected(false);
                }
                break;
            }
            // Undo and redo only ask the manager to move; the listener's onCurrentStateChanged
            // rebuilds the page from the chosen snapshot.
            case R.id.llUndo: {
                if (mPageView != null) {
                    mUndoRedoManager.Undo();
                }
                break;
            }
            case R.id.llRedo: {
                if (mPageView != null) {
                    mUndoRedoManager.Redo();
                }
                break;
            }
            // Duplicates the selected items: the copies are pasted into the page, selection moves
            // from the originals to the copies, and the copies are shifted so they do not cover
            // the originals.
            case R.id.llCopy: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    List<DSItemView> pastedChildViews = DSUtils.pasteItemViewsToPageView(mPageView, selectedChildViews);
                    DSUtils.setItemViewsSelected(selectedChildViews, false);
                    DSUtils.setItemViewsSelected(pastedChildViews, true);
                    // The copies move 3.0 on both axes, six times the 0.5 step used by the arrow
                    // buttons.
                    DSUtils.moveItemViews(pastedChildViews, 3.0, 3.0);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Removes every selected item in one step; the stage runs even with an empty
            // selection.
            case R.id.llDelete: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.removePageViewChildItemViews(mPageView, selectedChildViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // The four move buttons nudge the selection by 0.5 along one axis, negative for left
            // and up, each tap staging its own undo step.
            case R.id.llMoveLeft: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildViews, -0.5, 0.0);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveRight: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildViews, 0.5, 0.0);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveUp: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildViews, 0.0, -0.5);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveDown: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildViews, 0.0, 0.5);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Moving to top or bottom changes only the stacking order of the selected items among
            // the page's children; positions are untouched.
            case R.id.llMoveToTop: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViewsToPageViewTop(mPageView, selectedChildViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveToBottom: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViewsToPageViewBottom(mPageView, selectedChildViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // A single selected item is laid out on the page, several items are aligned to each other
            case R.id.llAlignLeft: {
                // The left button passes flag 1, right 4, top 16, bottom 64, vertical center 2 and
                // horizontal center 32. With one item the flag is applied against the page, with
                // two or more against the items themselves; an empty selection stages nothing.
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 1);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 1);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Right alignment uses flag 4, the third horizontal bit after 1 and 2.
            case R.id.llAlignRight: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 4);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 4);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Top alignment uses flag 16 (0x10), the first of the vertical bits.
            case R.id.llAlignTop: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 16);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 16);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Bottom alignment uses flag 64 (0x40), the last of the vertical bits.
            case R.id.llAlignBottom: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 64);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 64);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // This button passes flag 2, the middle horizontal bit.
            case R.id.llAlignVerticalCenter: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 2);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 2);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // This button passes flag 32 (0x20), the middle vertical bit.
            case R.id.llAlignHorizontalCenter: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildViews.size() > 0) {
                        if (selectedChildViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 32);
                        } else if (selectedChildViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildViews, 32);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Unlike the align buttons, these two layout buttons always place the selection
            // against the page with flag 2 or 32, whatever the selection size, and stage even when
            // nothing is selected.
            case R.id.llLayoutHorizontalCenter: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 2);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llLayoutVerticalCenter: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildViews, 32);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Spacing distribution passes flag 8 for the horizontal button and 128 for the
            // vertical one; the row holding these buttons is shown only when three or more items
            // are selected.
            case R.id.llDistributeHorizontalSpacing: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.distributeItemViewsAuto(selectedChildViews, 8);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llDistributeVerticalSpacing: {
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.distributeItemViewsAuto(selectedChildViews, 128);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Page setup dialog: fills its controls from the page view and page data, and on OK
            // writes them back, relayouts the page, retranslates every item, refits the view and
            // stages one undo step.
            case R.id.llPage: {
                if (mPageView != null) {
                    View layoutView = getLayoutInflater().inflate(R.layout.layout_setup_page, null);
                    final EditText editTextPageWidth = layoutView.findViewById(R.id.editTextPageWidth);
                    final EditText editTextPageHeight = layoutView.findViewById(R.id.editTextPageHeight);
                    final Spinner spinnerPageDpi = layoutView.findViewById(R.id.spinnerPageDpi);
                    final Spinner spinnerPagePrintSpeed = layoutView.findViewById(R.id.spinnerPagePrintSpeed);
                    final Spinner spinnerPagePrintDensity = layoutView.findViewById(R.id.spinnerPagePrintDensity);
                    final Spinner spinnerPageUpsideDownPrint = layoutView.findViewById(R.id.spinnerPageUpsideDownPrint);
                    final Spinner spinnerPageDateFormat = layoutView.findViewById(R.id.spinnerPageDateFormat);
                    final Spinner spinnerPageTimeFormat = layoutView.findViewById(R.id.spinnerPageTimeFormat);
                    final EditText editTextPagePrintCopies = layoutView.findViewById(R.id.editTextPagePrintCopies);
                    final Spinner spinnerPageCutAfterPrint = layoutView.findViewById(R.id.spinnerPageCutAfterPrint);
                    // Shown exactly, without trailing zeros: a width of 58.5 is shown as "58.5"
                    // and written back unchanged on OK. The plain string has '.' as the decimal
                    // separator, which Double.parseDouble requires when the text is read back.
                    editTextPageWidth.setText(java.math.BigDecimal.valueOf(mPageView.m_mmw).stripTrailingZeros().toPlainString());
                    editTextPageHeight.setText(java.math.BigDecimal.valueOf(mPageView.m_mmh).stripTrailingZeros().toPlainString());
                    // Only 203 dpi maps to the first spinner entry; any other dpi, rounded to a
                    // whole number, selects the second.
                    long pageDpi = Math.round(mPageView.m_dpi);
                    if (pageDpi == 203) {
                        spinnerPageDpi.setSelection(0);
                    } else {
                        spinnerPageDpi.setSelection(1);
                    }
                    // Print speed is stored as the spinner position itself, so the spinner's
                    // entries must stay in the order of the stored values.
                    spinnerPagePrintSpeed.setSelection(mPageData.m_printSpeed_inchPerSecond);
                    // Density is stored one below the spinner index: a stored density of -1
                    // selects entry 0 and density 2 selects entry 3; OK subtracts 1 again.
                    spinnerPagePrintDensity.setSelection(mPageData.m_printDensity + 1);
                    spinnerPageUpsideDownPrint.setSelection(mPageData.m_upsideDownPrint ? 1 : 0);
                    // Date and time formats are matched against spinner entries by exact text; a
                    // format not in the list leaves the spinner on its default entry, which OK
                    // then stores.
                    for (int i = 0; i < spinnerPageDateFormat.getCount(); i++) {
                        if (mPageData.m_dateVariableValueFormat.equals(spinnerPageDateFormat.getItemAtPosition(i))) {
                            spinnerPageDateFormat.setSelection(i);
                            break;
                        }
                    }
                    for (int i = 0; i < spinnerPageTimeFormat.getCount(); i++) {
                        if (mPageData.m_timeVariableValueFormat.equals(spinnerPageTimeFormat.getItemAtPosition(i))) {
                            spinnerPageTimeFormat.setSelection(i);
                            break;
                        }
                    }
                    // Copies are shown as a plain integer formatted with a fixed locale, so the
                    // digits do not depend on the device language.
                    editTextPagePrintCopies.setText(String.format(Locale.CHINA, "%d", mPageData.m_printCopies));
                    spinnerPageCutAfterPrint.setSelection(mPageData.m_cutPaper ? 1 : 0);
                    new AlertDialog.Builder(this)
                            .setView(layoutView)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dpi becomes 203 for entry 0 and 300 otherwise; it is set
                                    // before the numeric parsing, so it applies even when a number
                                    // fails to parse.
                                    if (spinnerPageDpi.getSelectedItemPosition() == 0) {
                                        mPageView.m_dpi = 203;
                                    } else {
                                        mPageView.m_dpi = 300;
                                    }
                                    mPageData.m_printSpeed_inchPerSecond = spinnerPagePrintSpeed.getSelectedItemPosition();
                                    // Spinner index back to stored density: index 0 gives -1,
                                    // index 3 gives 2.
                                    mPageData.m_printDensity = spinnerPagePrintDensity.getSelectedItemPosition() - 1;
                                    mPageData.m_upsideDownPrint = spinnerPageUpsideDownPrint.getSelectedItemPosition() == 1;
                                    mPageData.m_cutPaper = spinnerPageCutAfterPrint.getSelectedItemPosition() == 1;
                                    mPageData.m_dateVariableValueFormat = spinnerPageDateFormat.getSelectedItem().toString();
                                    mPageData.m_timeVariableValueFormat = spinnerPageTimeFormat.getSelectedItem().toString();
                                    // The three parses run in order and stop at the first failure:
                                    // a valid width with a bad height updates the width only,
                                    // leaving height and copies as they were, and the dialog still
                                    // applies and stages.
                                    try {
                                        mPageView.m_mmw = Double.parseDouble(editTextPageWidth.getText().toString());
                                        mPageView.m_mmh = Double.parseDouble(editTextPageHeight.getText().toString());
                                        mPageData.m_printCopies = Integer.parseInt(editTextPagePrintCopies.getText().toString());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // The layout is rebuilt from the new page size before the view
                                    // is updated; then every item is retranslated so dpi, date and
                                    // time format changes show, and the view is refit.
                                    mPageLayout.initDefaults(mPageView.m_mmw, mPageView.m_mmh);
                                    mPageView.updateLayout();
                                    mPageView.updateChilds();
                                    EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                                    llZoomFit.performClick();
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Counter list editor working on a copy of the page's counter map; adds, deletes and
            // edits go into the copy, and only OK assigns it to the page data, retranslates all
            // items and stages.
            case R.id.llCounters: {
                View viewCounters = getLayoutInflater().inflate(R.layout.layout_show_counters, null);
                Button buttonAddCounter = viewCounters.findViewById(R.id.buttonAddCounter);
                Button buttonDelCounter = viewCounters.findViewById(R.id.buttonDelCounter);
                ListView listView = viewCounters.findViewById(R.id.listViewCounters);
                // The copy lets Cancel on the outer dialog discard added and removed counters; the
                // map holds the same counter objects as the page data, not copies of them.
                final Map<Integer, EPLPageData.EPLCounter> counters = new HashMap<Integer, EPLPageData.EPLCounter>();
                counters.putAll(mPageData.m_counterMap);
                final EPLCounterListAdapter adapter = new EPLCounterListAdapter(this, counters);
                listView.setAdapter(adapter);
                buttonAddCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EPLPageData.EPLCounter counter = new EPLPageData.EPLCounter();
                        // New counters are numbered by the current count: with counters 0, 1 and 2
                        // present, the new one becomes number 3 with prompt "<counter label> 3".
                        counter.m_counterNumber = counters.size();
                        counter.m_counterPrompt = String.format(Locale.CHINA, "%s %d", getResources().getString(R.string.edittemplate_counter), counter.m_counterNumber);
                        counters.put(counter.m_counterNumber, counter);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(counters.size() - 1);
                    }
                });
                buttonDelCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (counters.size() > 0) {
                            // Deletion removes the key equal to count minus one, which is the
                            // newest counter while keys run 0..n-1; the list then scrolls to the
                            // new last row.
                            counters.remove(counters.size() - 1);
                            adapter.notifyDataSetChanged();
                            if (counters.size() > 0) {
                                listView.setSelection(counters.size() - 1);
                            }
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        View layoutView = getLayoutInflater().inflate(R.layout.layout_edit_counters, null);
                        TextView tvCounterName = layoutView.findViewById(R.id.tvCounterName);
                        EditText etCounterPrompt = layoutView.findViewById(R.id.etCounterPrompt);
                        EditText etCounterValue = layoutView.findViewById(R.id.etCounterValue);
                        EditText etCounterIncrement = layoutView.findViewById(R.id.etCounterIncrement);
                        EditText etFieldMaximumLength = layoutView.findViewById(R.id.etFieldMaximumLength);
                        Spinner spinnerFieldJustification = layoutView.findViewById(R.id.spinnerFieldJustification);
                        EditText etFieldFillChar = layoutView.findViewById(R.id.etFieldFillChar);
                        // The clicked row position is used as the counter number, which holds
                        // while keys run 0..n-1 in the adapter's order.
                        final EPLPageData.EPLCounter counter = counters.get(position);
                        tvCounterName.setText(String.format(Locale.CHINA, "C%d", counter.m_counterNumber));
                        etCounterPrompt.setText(counter.m_counterPrompt + "");
                        etCounterValue.setText(counter.m_counterValue + "");
                        etCounterIncrement.setText(counter.m_counterIncrement + "");
                        etFieldMaximumLength.setText(String.format(Locale.CHINA, "%d", counter.m_fieldMaximumLength));
                        // Justification letters map to spinner rows N, L, C, R as 0 to 3; OK maps
                        // back through the same order, so the spinner entries must keep that
                        // order.
                        switch (counter.m_fieldJustification) {
                            case 'N':
                                spinnerFieldJustification.setSelection(0);
                                break;
                            case 'L':
                                spinnerFieldJustification.setSelection(1);
                                break;
                            case 'C':
                                spinnerFieldJustification.setSelection(2);
                                break;
                            case 'R':
                                spinnerFieldJustification.setSelection(3);
                                break;
                        }
                        etFieldFillChar.setText(counter.m_fieldFillChar + "");
                        new AlertDialog.Builder(layoutView.getContext()).setView(layoutView).setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value is stored as the typed text, not parsed, while
                                // increment and maximum length must be integers.
                                counter.m_counterPrompt = etCounterPrompt.getText().toString();
                                counter.m_counterValue = etCounterValue.getText().toString();
                                // Increment is parsed before maximum length; if increment is not a
                                // number, the maximum length is left unchanged as well.
                                try {
                                    counter.m_counterIncrement = Integer.parseInt(etCounterIncrement.getText().toString());
                                    counter.m_fieldMaximumLength = Integer.parseInt(etFieldMaximumLength.getText().toString());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // The fill character is the first character of the trimmed text;
                                // empty or all-space input gives a space, and "ab" gives 'a'.
                                String strFilChar = etFieldFillChar.getText().toString().trim();
                                if (strFilChar.isEmpty()) {
                                    counter.m_fieldFillChar = ' ';
                                } else {
                                    counter.m_fieldFillChar = strFilChar.charAt(0);
                                }
                                // Spinner position picks the letter from N, L, C, R; a position
                                // outside 0 to 3 would throw here.
                                counter.m_fieldJustification = new char[]{'N', 'L', 'C', 'R'}[spinnerFieldJustification.getSelectedItemPosition()];
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.dialog_cancel, null).show();
                    }
                });
                new AlertDialog.Builder(this).setView(viewCounters).setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the page's map with the edited copy, then retranslates every
                        // item so strings that use counters show the new values.
                        mPageData.m_counterMap = counters;
                        EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                        mUndoRedoManager.Stage();
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
                break;
            }
            // Variable list editor following the same copy-then-commit scheme as the counters
            // dialog, with V-numbered entries and no increment field.
            case R.id.llVariables: {
                View viewVariables = getLayoutInflater().inflate(R.layout.layout_show_variables, null);
                Button buttonAddVariable = viewVariables.findViewById(R.id.buttonAddVariable);
                Button buttonDelVariable = viewVariables.findViewById(R.id.buttonDelVariable);
                ListView listView = viewVariables.findViewById(R.id.listViewVariables);
                final Map<Integer, EPLPageData.EPLVariable> variables = new HashMap<Integer, EPLPageData.EPLVariable>();
                variables.putAll(mPageData.m_variableMap);
                final EPLVariableListAdapter adapter = new EPLVariableListAdapter(this, variables);
                listView.setAdapter(adapter);
                buttonAddVariable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EPLPageData.EPLVariable variable = new EPLPageData.EPLVariable();
                        // Variables are numbered by the current count, so with V0 and V1 present
                        // the next is V2.
                        variable.m_variableNumber = variables.size();
                        variable.m_variablePrompt = String.format(Locale.CHINA, "%s %d", getResources().getString(R.string.edittemplate_variable), variable.m_variableNumber);
                        variables.put(variable.m_variableNumber, variable);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(variables.size() - 1);
                    }
                });
                buttonDelVariable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (variables.size() > 0) {
                            // Removes the key equal to count minus one, the newest variable while
                            // numbering stays contiguous from 0.
                            variables.remove(variables.size() - 1);
                            adapter.notifyDataSetChanged();
                            if (variables.size() > 0) {
                                listView.setSelection(variables.size() - 1);
                            }
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        View layoutView = getLayoutInflater().inflate(R.layout.layout_edit_variables, null);
                        TextView tvVariableName = layoutView.findViewById(R.id.tvVariableName);
                        EditText etVariablePrompt = layoutView.findViewById(R.id.etVariablePrompt);
                        EditText etVariableValue = layoutView.findViewById(R.id.etVariableValue);
                        EditText etFieldMaximumLength = layoutView.findViewById(R.id.etFieldMaximumLength);
                        Spinner spinnerFieldJustification = layoutView.findViewById(R.id.spinnerFieldJustification);
                        EditText etFieldFillChar = layoutView.findViewById(R.id.etFieldFillChar);
                        final EPLPageData.EPLVariable variable = variables.get(position);
                        tvVariableName.setText(String.format(Locale.CHINA, "V%d", variable.m_variableNumber));
                        etVariablePrompt.setText(variable.m_variablePrompt + "");
                        etVariableValue.setText(variable.m_variableValue + "");
                        etFieldMaximumLength.setText(String.format(Locale.CHINA, "%d", variable.m_fieldMaximumLength));
                        switch (variable.m_fieldJustification) {
                            case 'N':
                                spinnerFieldJustification.setSelection(0);
                                break;
                            case 'L':
                                spinnerFieldJustification.setSelection(1);
                                break;
                            case 'C':
                                spinnerFieldJustification.setSelection(2);
                                break;
                            case 'R':
                                spinnerFieldJustification.setSelection(3);
                                break;
                        }
                        etFieldFillChar.setText(variable.m_fieldFillChar + "");
                        new AlertDialog.Builder(layoutView.getContext()).setView(layoutView).setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                variable.m_variablePrompt = etVariablePrompt.getText().toString();
                                variable.m_variableValue = etVariableValue.getText().toString();
                                // Only the maximum length is parsed; a non-number leaves the
                                // previous length while prompt, value and fill character are still
                                // saved.
                                try {
                                    variable.m_fieldMaximumLength = Integer.parseInt(etFieldMaximumLength.getText().toString());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                String strFilChar = etFieldFillChar.getText().toString().trim();
                                if (strFilChar.isEmpty()) {
                                    variable.m_fieldFillChar = ' ';
                                } else {
                                    variable.m_fieldFillChar = strFilChar.charAt(0);
                                }
                                variable.m_fieldJustification = new char[]{'N', 'L', 'C', 'R'}[spinnerFieldJustification.getSelectedItemPosition()];
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.dialog_cancel, null).show();
                    }
                });
                new AlertDialog.Builder(this).setView(viewVariables).setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Committing swaps in the edited map and retranslates all items, since
                        // item strings can reference variables by number.
                        mPageData.m_variableMap = variables;
                        EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                        mUndoRedoManager.Stage();
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
                break;
            }
            // Creates a QR item from the dialog's text, placed below the existing items; an empty
            // text shows a format message and keeps the dialog's work undone.
            case R.id.llQrcode: {
                if (mPageView != null) {
                    final View layout = getLayoutInflater().inflate(R.layout.layout_create_qrcode, null);
                    EditText editTextQrcodeData = layout.findViewById(R.id.editTextQrcodeData);
                    editTextQrcodeData.setText("Welcome");
                    // The placement is computed when the dialog opens, from the items present
                    // then.
                    final PointF suitablePosition = suitableNewItemPosition();
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            EditText editTextQrcodeData = layout.findViewById(R.id.editTextQrcodeData);
                            String data = editTextQrcodeData.getText().toString();
                            if (data.isEmpty()) {
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            List<EPLStringDataField> fields = new ArrayList<EPLStringDataField>();
                            // The data becomes one constant field (type 0), so the new item can
                            // later be edited through the quick text box.
                            fields.add(new EPLStringDataField(0, data));
                            String itemData = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields);
                            DSItemQrcode newChild = new DSItemQrcode(context);
                            newChild.m_dpi = mPageView.m_dpi;
                            newChild.m_scale = mPageView.m_scale;
                            newChild.m_itemData = new EPLStringData(itemData);
                            // The displayed data is the page data's translation of the stored
                            // string, the same conversion used when items are retranslated.
                            newChild.m_data = mPageData.translate(newChild.m_itemData);
                            // New QR items start with error correction 0, unit width 4 and version
                            // 0; the properties dialog edits the first two.
                            newChild.m_ecc = 0;
                            newChild.m_unitWidth = 4;
                            newChild.m_version = 0;
                            newChild.m_mmx = suitablePosition.x;
                            newChild.m_mmy = suitablePosition.y;
                            newChild.renderContent();
                            newChild.updateView();
                            mPageView.addChildItemView(newChild);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newChild);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Creates a text item from the dialog's text, font name and size, placed below
            // existing items and selected alone.
            case R.id.llText: {
                if (mPageView != null) {
                    final View layout = getLayoutInflater().inflate(R.layout.layout_create_text, null);
                    EditText editTextTextData = layout.findViewById(R.id.editTextTextData);
                    Spinner spinnerTextFontName = layout.findViewById(R.id.spinnerTextFontName);
                    Spinner spinnerTextFontSize = layout.findViewById(R.id.spinnerTextFontSize);
                    editTextTextData.setText("");
                    spinnerTextFontName.setSelection(0);
                    spinnerTextFontSize.setSelection(3);
                    final PointF suitablePosition = suitableNewItemPosition();
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            EditText editTextTextData = layout.findViewById(R.id.editTextTextData);
                            Spinner spinnerTextFontName = layout.findViewById(R.id.spinnerTextFontName);
                            Spinner spinnerTextFontSize = layout.findViewById(R.id.spinnerTextFontSize);
                            String data = editTextTextData.getText().toString();
                            // An empty entry falls back to the field's hint text; only when that
                            // is empty too is the item refused.
                            if (data.isEmpty()) {
                                data = editTextTextData.getHint().toString();
                            }
                            if (data.isEmpty()) {
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            List<EPLStringDataField> fields = new ArrayList<EPLStringDataField>();
                            fields.add(new EPLStringDataField(0, data));
                            String itemData = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields);
                            DSItemText newChild = new DSItemText(context);
                            newChild.m_dpi = mPageView.m_dpi;
                            newChild.m_scale = mPageView.m_scale;
                            newChild.m_itemData = new EPLStringData(itemData);
                            newChild.m_data = mPageData.translate(newChild.m_itemData);
                            // The first font name entry gives font type 0 and any other entry type
                            // 1; the font name itself is left empty.
                            if (spinnerTextFontName.getSelectedItemPosition() != 0) {
                                newChild.m_fontType = 1;
                            } else {
                                newChild.m_fontType = 0;
                            }
                            newChild.m_fontName = "";
                            // If the size entry is not an integer, the item keeps its own default
                            // size and creation continues.
                            try {
                                newChild.m_fontSize = Integer.parseInt(spinnerTextFontSize.getSelectedItem().toString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            newChild.m_widthScale = 1;
                            newChild.m_heightScale = 1;
                            newChild.m_bold = false;
                            newChild.m_inverse = false;
                            newChild.m_rotation = 0;
                            newChild.m_mmx = suitablePosition.x;
                            newChild.m_mmy = suitablePosition.y;
                            newChild.renderContent();
                            newChild.updateView();
                            mPageView.addChildItemView(newChild);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newChild);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Creates a barcode item of the type chosen in the spinner, with sample data that
            // follows the chosen type, a unit width of 2, readable text position 1 and a height of
            // 6.
            case R.id.llBarcode: {
                if (mPageView != null) {
                    final View layout = getLayoutInflater().inflate(R.layout.layout_create_barcode, null);
                    final EditText editTextBarcodeData = layout.findViewById(R.id.editTextBarcodeData);
                    final Spinner spinnerBarcodeType = layout.findViewById(R.id.spinnerBarcodeType);
                    editTextBarcodeData.setText("\"No.123456\"");
                    final PointF suitablePosition = suitableNewItemPosition();
                    spinnerBarcodeType.setSelection(8);
                    // Choosing a type replaces the data field with that type's sample, indexed by
                    // spinner position, so this array must follow the order of the spinner's
                    // entries.
                    spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Sample data for each barcode type in the spinner
                            String[] values = new String[]{
                                    "12345678901",
                                    "123456",
                                    "123456789012",
                                    "1234567",
                                    "39",
                                    "25",
                                    "A123456A",
                                    "93",
                                    "No.123456",
                                    "11",
                                    "123456",
                                    "12345678901234",
                            };
                            editTextBarcodeData.setText(values[position]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            String data = editTextBarcodeData.getText().toString();
                            if (data.isEmpty()) {
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            List<EPLStringDataField> fields = new ArrayList<EPLStringDataField>();
                            fields.add(new EPLStringDataField(0, data));
                            String itemData = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields);
                            DSItemBarcode newChild = new DSItemBarcode(context);
                            newChild.m_dpi = mPageView.m_dpi;
                            newChild.m_scale = mPageView.m_scale;
                            newChild.m_itemData = new EPLStringData(itemData);
                            newChild.m_data = mPageData.translate(newChild.m_itemData);
                            newChild.m_barcodeUnitWidth = 2;
                            newChild.m_rotation = 0;
                            // The ITF14 entry is matched by its label and stored as type 28; every
                            // other entry is stored as its spinner position.
                            if ("ITF14".equals(spinnerBarcodeType.getSelectedItem())) {
                                newChild.m_barcodeType = 28;
                            } else {
                                newChild.m_barcodeType = spinnerBarcodeType.getSelectedItemPosition();
                            }
                            newChild.m_barcodeTextPosition = 1;
                            newChild.m_mmx = suitablePosition.x;
                            newChild.m_mmy = suitablePosition.y;
                            newChild.m_mmBarcodeHeight = 6;
                            newChild.renderContent();
                            newChild.updateView();
                            mPageView.addChildItemView(newChild);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newChild);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Creates a line from start point, length, thickness and colour; start x and y are
            // prefilled with the suggested position, length with 20 and thickness with 0.25.
            case R.id.llLine: {
                if (mPageView != null) {
                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_line_v1, null);
                    EditText editTextLineStartX = layout.findViewById(R.id.editTextLineStartX);
                    EditText editTextLineStartY = layout.findViewById(R.id.editTextLineStartY);
                    EditText editTextLineLength = layout.findViewById(R.id.editTextLineLength);
                    EditText editTextLineThickness = layout.findViewById(R.id.editTextLineThickness);
                    Spinner spinnerLineColor = layout.findViewById(R.id.spinnerLineColor);
                    final PointF suitablePosition = suitableNewItemPosition();
                    // Positions are shown with two decimals in a fixed locale so the text parses
                    // back with Double.parseDouble.
                    editTextLineStartX.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.x));
                    editTextLineStartY.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.y));
                    editTextLineLength.setText("20");
                    editTextLineThickness.setText("0.25");
                    spinnerLineColor.setSelection(0);
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            EditText editTextLineStartX = layout.findViewById(R.id.editTextLineStartX);
                            EditText editTextLineStartY = layout.findViewById(R.id.editTextLineStartY);
                            EditText editTextLineLength = layout.findViewById(R.id.editTextLineLength);
                            EditText editTextLineThickness = layout.findViewById(R.id.editTextLineThickness);
                            Spinner spinnerLineColor = layout.findViewById(R.id.spinnerLineColor);
                            DSItemLineV1 newLine = new DSItemLineV1(context);
                            newLine.m_dpi = mPageView.m_dpi;
                            newLine.m_scale = mPageView.m_scale;
                            if (spinnerLineColor.getSelectedItemPosition() == 0) {
                                newLine.m_lineColor = Color.BLACK;
                            } else {
                                newLine.m_lineColor = Color.WHITE;
                            }
                            // All four numbers must parse before the line geometry is set. If any
                            // one fails, no line is added and nothing is staged.
                            try {
                                double mmStartX = Double.parseDouble(editTextLineStartX.getText().toString());
                                double mmStartY = Double.parseDouble(editTextLineStartY.getText().toString());
                                double mmLineLength = Double.parseDouble(editTextLineLength.getText().toString());
                                double mmLineThickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                // New lines start at 0 degrees; the angle buttons or properties
                                // dialog change it later.
                                DSUtils.setLine_StartPos_Length_Thickness_Degree(newLine, mmStartX, mmStartY, mmLineLength, mmLineThickness, 0);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            newLine.renderContent();
                            newLine.updateView();
                            mPageView.addChildItemView(newLine);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newLine);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Creates a filled rectangle (black or white) at the suggested position, 10 wide and 5
            // high unless edited.
            case R.id.llRect: {
                if (mPageView != null) {
                    View layout = getLayoutInflater().inflate(R.layout.layout_edit_rect, null);
                    EditText editTextRectLeft = layout.findViewById(R.id.editTextRectLeft);
                    EditText editTextRectTop = layout.findViewById(R.id.editTextRectTop);
                    EditText editTextRectWidth = layout.findViewById(R.id.editTextRectWidth);
                    EditText editTextRectHeight = layout.findViewById(R.id.editTextRectHeight);
                    Spinner spinnerRectColor = layout.findViewById(R.id.spinnerRectColor);
                    final PointF suitablePosition = suitableNewItemPosition();
                    editTextRectLeft.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.x));
                    editTextRectTop.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.y));
                    editTextRectWidth.setText("10");
                    editTextRectHeight.setText("5");
                    spinnerRectColor.setSelection(0);
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            EditText editTextRectLeft = layout.findViewById(R.id.editTextRectLeft);
                            EditText editTextRectTop = layout.findViewById(R.id.editTextRectTop);
                            EditText editTextRectWidth = layout.findViewById(R.id.editTextRectWidth);
                            EditText editTextRectHeight = layout.findViewById(R.id.editTextRectHeight);
                            Spinner spinnerRectColor = layout.findViewById(R.id.spinnerRectColor);
                            DSItemRect newRect = new DSItemRect(context);
                            newRect.m_dpi = mPageView.m_dpi;
                            newRect.m_scale = mPageView.m_scale;
                            if (spinnerRectColor.getSelectedItemPosition() == 0) {
                                newRect.m_rectColor = Color.BLACK;
                            } else {
                                newRect.m_rectColor = Color.WHITE;
                            }
                            // The parses run in order and stop at the first failure, and then no
                            // rectangle is added.
                            try {
                                newRect.m_mmx = Double.parseDouble(editTextRectLeft.getText().toString());
                                newRect.m_mmy = Double.parseDouble(editTextRectTop.getText().toString());
                                newRect.m_mmw = Double.parseDouble(editTextRectWidth.getText().toString());
                                newRect.m_mmh = Double.parseDouble(editTextRectHeight.getText().toString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            newRect.renderContent();
                            newRect.updateView();
                            mPageView.addChildItemView(newRect);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newRect);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Creates a box with a black border; border thickness defaults to 0.25 and, like the
            // other four numbers, must parse or no box is added.
            case R.id.llBox: {
                if (mPageView != null) {
                    View layout = getLayoutInflater().inflate(R.layout.layout_edit_box, null);
                    EditText editTextBoxLeft = layout.findViewById(R.id.editTextBoxLeft);
                    EditText editTextBoxTop = layout.findViewById(R.id.editTextBoxTop);
                    EditText editTextBoxWidth = layout.findViewById(R.id.editTextBoxWidth);
                    EditText editTextBoxHeight = layout.findViewById(R.id.editTextBoxHeight);
                    EditText editTextBoxBorderThickness = layout.findViewById(R.id.editTextBoxBorderThickness);
                    final PointF suitablePosition = suitableNewItemPosition();
                    editTextBoxLeft.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.x));
                    editTextBoxTop.setText(String.format(Locale.CHINA, "%.2f", suitablePosition.y));
                    editTextBoxWidth.setText("10");
                    editTextBoxHeight.setText("5");
                    editTextBoxBorderThickness.setText("0.25");
                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = layout.getContext();
                            EditText editTextBoxLeft = layout.findViewById(R.id.editTextBoxLeft);
                            EditText editTextBoxTop = layout.findViewById(R.id.editTextBoxTop);
                            EditText editTextBoxWidth = layout.findViewById(R.id.editTextBoxWidth);
                            EditText editTextBoxHeight = layout.findViewById(R.id.editTextBoxHeight);
                            EditText editTextBoxBorderThickness = layout.findViewById(R.id.editTextBoxBorderThickness);
                            DSItemBox newBox = new DSItemBox(context);
                            newBox.m_dpi = mPageView.m_dpi;
                            newBox.m_scale = mPageView.m_scale;
                            // The box border colour is fixed to black; the create dialog offers no
                            // colour choice.
                            newBox.m_boxBorderColor = Color.BLACK;
                            try {
                                newBox.m_mmx = Double.parseDouble(editTextBoxLeft.getText().toString());
                                newBox.m_mmy = Double.parseDouble(editTextBoxTop.getText().toString());
                                newBox.m_mmw = Double.parseDouble(editTextBoxWidth.getText().toString());
                                newBox.m_mmh = Double.parseDouble(editTextBoxHeight.getText().toString());
                                newBox.m_mmBoxBorderWidth = Double.parseDouble(editTextBoxBorderThickness.getText().toString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            newBox.renderContent();
                            newBox.updateView();
                            mPageView.addChildItemView(newBox);
                            DSUtils.selectOnlyOneItemViewInPageView(mPageView, newBox);
                            mUndoRedoManager.Stage();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                }
                break;
            }
            // Field editor for the single selected item's string: the string is split into
            // constant and variable fields, which can be added, reordered, deleted and edited,
            // then recombined and written back on OK.
            case R.id.llEditField: {
                if (mPageView != null) {
                    final View layout = getLayoutInflater().inflate(R.layout.dialog_edit_eplstring, null);
                    Button buttonAddConstantDataField = layout.findViewById(R.id.buttonAddConstantDataField);
                    Button buttonAddVariableDataField = layout.findViewById(R.id.buttonAddVariableDataField);
                    Button buttonMoveUpDataField = layout.findViewById(R.id.buttonMoveUpDataField);
                    Button buttonMoveDownDataField = layout.findViewById(R.id.buttonMoveDownDataField);
                    Button buttonDeleteDataField = layout.findViewById(R.id.buttonDeleteDataField);
                    ListView listViewDataFields = layout.findViewById(R.id.listViewDataFields);
                    final EditText editTextFieldContent = layout.findViewById(R.id.editTextFieldContent);
                    Button buttonOk = layout.findViewById(R.id.buttonOk);
                    Button buttonCancel = layout.findViewById(R.id.buttonCancel);
                    // Working list of fields; the adapter shows it, and no change reaches the item
                    // until OK.
                    final List<EPLStringDataField> dataFields = new ArrayList<EPLStringDataField>();
                    final EPLStringDataFieldListAdapterV1 adapterDataFields = new EPLStringDataFieldListAdapterV1(this, dataFields);
                    listViewDataFields.setAdapter(adapterDataFields);
                    // Typing in the content box rewrites the selected field's content live and
                    // refreshes the list row; with no valid selection the text goes nowhere.
                    final TextWatcher fieldContentTextChangedListener = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            int position = adapterDataFields.getSelectedPosition();
                            if (position >= 0 && position < dataFields.size()) {
                                EPLStringDataField field = dataFields.get(position);
                                field.m_fieldContent = s.toString();
                                adapterDataFields.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    // When the selected row changes, the content box is refilled from that field.
                    adapterDataFields.setSelectionChangedListener(new EPLStringDataFieldListAdapterV1.OnSelectionChangedListener() {
                        @Override
                        public void selectionChanged() {
                            int position = adapterDataFields.getSelectedPosition();
                            if (position >= 0 && position < dataFields.size()) {
                                EPLStringDataField field = dataFields.get(position);
                                // Detach the watcher so loading the field does not write back into it
                                editTextFieldContent.removeTextChangedListener(fieldContentTextChangedListener);
                                editTextFieldContent.setText(field.m_fieldContent);
                                editTextFieldContent.addTextChangedListener(fieldContentTextChangedListener);
                            }
                        }
                    });

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adds a constant field (type 0) from a small input dialog; empty
                            // input adds nothing. The new field becomes the selection, which loads
                            // it into the content box.
                            if (v.getId() == R.id.buttonAddConstantDataField) {
                                Context context = layout.getContext();
                                final EditText editText = new EditText(context);
                                editText.setHint("Please Input Content");
                                new AlertDialog.Builder(context).setView(editText).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String content = editText.getText().toString();
                                        if (!content.isEmpty()) {
                                            dataFields.add(new EPLStringDataField(0, content));
                                            adapterDataFields.notifyDataSetChanged();
                                            adapterDataFields.setSelectedPosition(dataFields.size() - 1);
                                        }
                                    }
                                }).setNegativeButton(R.string.dialog_cancel, null).show();
                            } else if (v.getId() == R.id.buttonAddVariableDataField) {
                                // Adds a variable field (type 1) picked from a list of the page's
                                // variables, counters and fixed date and time tokens.
                                Context context = layout.getContext();
                                List<EPLVariableFieldItem> fieldItems = new ArrayList<EPLVariableFieldItem>();
                                // Variables are listed from V0 upward until the first missing
                                // number: with V0, V1 and V3 defined, only V0 and V1 appear.
                                for (int i = 0; i < 99; i++) {
                                    if (mPageData.m_variableMap.containsKey(i)) {
                                        EPLPageData.EPLVariable variable = mPageData.m_variableMap.get(i);
                                        fieldItems.add(new EPLVariableFieldItem(String.format(Locale.CHINA, "V%d", variable.m_variableNumber), variable.m_variablePrompt));
                                    } else {
                                        break;
                                    }
                                }
                                // Counters 0 to 9 are checked one by one and missing numbers are
                                // skipped: with C0 and C2 defined, both appear.
                                for (int i = 0; i < 10; i++) {
                                    if (mPageData.m_counterMap.containsKey(i)) {
                                        EPLPageData.EPLCounter counter = mPageData.m_counterMap.get(i);
                                        fieldItems.add(new EPLVariableFieldItem(String.format(Locale.CHINA, "C%d", counter.m_counterNumber), counter.m_counterPrompt));
                                    }
                                }
                                // Fixed tokens for date, time and their parts follow; each list
                                // entry pairs the token name with a display label.
                                fieldItems.add(new EPLVariableFieldItem("TD", "Date"));
                                fieldItems.add(new EPLVariableFieldItem("TT", "Time"));
                                fieldItems.add(new EPLVariableFieldItem("TY", "Year (yyyy)"));
                                fieldItems.add(new EPLVariableFieldItem("Ty", "Year (yy)"));
                                fieldItems.add(new EPLVariableFieldItem("TM", "Month"));
                                fieldItems.add(new EPLVariableFieldItem("Td", "Day"));
                                fieldItems.add(new EPLVariableFieldItem("Th", "Hour"));
                                fieldItems.add(new EPLVariableFieldItem("Tm", "Minute"));
                                fieldItems.add(new EPLVariableFieldItem("Ts", "Second"));
                                final ListView listView = new ListView(context);
                                listView.setAdapter(new EPLVariableFieldListAdapter(context, fieldItems));
                                final Dialog dialog = new AlertDialog.Builder(context).setView(listView).setNegativeButton(R.string.dialog_cancel, null).create();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The field stores the token's name, such as "V1", "C0" or
                                        // "TD", which OK later checks with checkFormat.
                                        dataFields.add(new EPLStringDataField(1, fieldItems.get(position).m_name));
                                        adapterDataFields.notifyDataSetChanged();
                                        adapterDataFields.setSelectedPosition(dataFields.size() - 1);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else if (v.getId() == R.id.buttonMoveUpDataField) {
                                // Move up swaps the selected field with the one above and lets the
                                // selection follow: selecting index 2 and moving up leaves that
                                // field at index 1, still selected.
                                int position = adapterDataFields.getSelectedPosition();
                                if (position >= 1 && position < dataFields.size()) {
                                    EPLStringDataField field0 = dataFields.get(position);
                                    EPLStringDataField field1 = dataFields.get(position - 1);
                                    dataFields.set(position, field1);
                                    dataFields.set(position - 1, field0);
                                    adapterDataFields.notifyDataSetChanged();
                                    adapterDataFields.setSelectedPosition(position - 1);
                                }
                            } else if (v.getId() == R.id.buttonMoveDownDataField) {
                                // Move down swaps with the field below; the last field cannot move
                                // down.
                                int position = adapterDataFields.getSelectedPosition();
                                if (position >= 0 && position < dataFields.size() - 1) {
                                    EPLStringDataField field0 = dataFields.get(position);
                                    EPLStringDataField field1 = dataFields.get(position + 1);
                                    dataFields.set(position, field1);
                                    dataFields.set(position + 1, field0);
                                    adapterDataFields.notifyDataSetChanged();
                                    adapterDataFields.setSelectedPosition(position + 1);
                                }
                            } else if (v.getId() == R.id.buttonDeleteDataField) {
                                // With no valid selection the last field is deleted. Afterwards
                                // the selection is clamped: deleting index 2 of 3 selects index 1,
                                // and deleting the only field passes -1.
                                int position = adapterDataFields.getSelectedPosition();
                                if (position < 0 || position >= dataFields.size()) {
                                    position = dataFields.size() - 1;
                                }
                                if (position >= 0 && position < dataFields.size()) {
                                    dataFields.remove(position);
                                    adapterDataFields.notifyDataSetChanged();
                                    if (position >= dataFields.size()) {
                                        position = dataFields.size() - 1;
                                    }
                                    adapterDataFields.setSelectedPosition(position);
                                }
                            }
                        }
                    };
                    buttonAddConstantDataField.setOnClickListener(listener);
                    buttonAddVariableDataField.setOnClickListener(listener);
                    buttonMoveUpDataField.setOnClickListener(listener);
                    buttonMoveDownDataField.setOnClickListener(listener);
                    buttonDeleteDataField.setOnClickListener(listener);
                    // The list is filled from the item only when exactly one item with string data
                    // is selected; otherwise the dialog opens with an empty list.
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        if (EPLStringData.class.isInstance(childView.m_itemData)) {
                            EPLStringData itemData = (EPLStringData) childView.m_itemData;
                            dataFields.clear();
                            dataFields.addAll(EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(itemData.m_str));
                            adapterDataFields.notifyDataSetChanged();
                            adapterDataFields.setSelectedPosition(dataFields.size() - 1);
                        }
                    }
                    // A non-cancelable dialog closed only by its own OK and Cancel buttons, so OK
                    // can refuse to close on invalid input.
                    final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).setCancelable(false).create();
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty list is refused with a message and the dialog stays open.
                            if (dataFields.isEmpty()) {
                                Toast.makeText(v.getContext(), "Empty field", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Each variable field must pass checkFormat; the first failing one is
                            // selected for correction and the dialog stays open.
                            for (int i = 0; i < dataFields.size(); i++) {
                                EPLStringDataField field = dataFields.get(i);
                                if (field.m_fieldType == 1) {
                                    if (!EPLPageData.checkFormat(field.m_fieldContent)) {
                                        adapterDataFields.setSelectedPosition(i);
                                        Toast.makeText(v.getContext(), "Variable format incorrect", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            String data = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(dataFields);
                            List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                            if (childViews.size() == 1) {
                                DSItemView childView = childViews.get(0);
                                if (EPLStringData.class.isInstance(childView.m_itemData)) {
                                    EPLStringData itemData = (EPLStringData) childView.m_itemData;
                                    // The item is rewritten only when the combined string differs;
                                    // then it is retranslated, the toolbars refresh through
                                    // selectionChanged and one step is staged. The dialog closes
                                    // either way.
                                    if (itemData.m_str.compareTo(data) != 0) {
                                        itemData.m_str = data;
                                        EPLUtils.translatePageViewChildItemViewItemData(mPageView, childView);
                                        selectionChanged(mPageView);
                                        mUndoRedoManager.Stage();
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            }
            // Steps every selected text item down one entry in the text_font_size array. A size
            // already at the first entry stays put; the stage runs once for the whole selection.
            case R.id.llTextSizeMinus: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() > 0) {
                        // Sizes are matched as strings against the array, so a size formatted with
                        // %d must equal an entry exactly, such as "24".
                        String[] strArray = getResources().getStringArray(R.array.text_font_size);
                        for (int i = 0; i < childViews.size(); i++) {
                            DSItemView childView = childViews.get(i);
                            if (DSItemText.class.isInstance(childView)) {
                                DSItemText itemView = (DSItemText) childView;
                                String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                int index = StringArrayUtils.indexOf(strArray, fontSize);
                                // An index above 0 moves to the entry before it; index 0 has no
                                // smaller size.
                                if (index > 0 && index <= strArray.length - 1) {
                                    itemView.m_fontSize = Integer.parseInt(strArray[index - 1]);
                                    // The stored height is zeroed before rendering, the same
                                    // pattern the barcode and QR property dialogs follow with
                                    // their sizes.
                                    itemView.m_mmh = 0.0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            } else if (DSItemTextV1.class.isInstance(childView)) {
                                DSItemTextV1 itemView = (DSItemTextV1) childView;
                                String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                int index = StringArrayUtils.indexOf(strArray, fontSize);
                                if (index > 0 && index <= strArray.length - 1) {
                                    itemView.m_fontSize = Integer.parseInt(strArray[index - 1]);
                                    itemView.m_mmh = 0.0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }
                        }
                        // Staged once after the loop, even when no selected item was text and
                        // nothing changed.
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Mirror of text-size-minus: each matching text item moves to the next entry in the
            // array, and one step is staged for the selection.
            case R.id.llTextSizePlus: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() > 0) {
                        String[] strArray = getResources().getStringArray(R.array.text_font_size);
                        for (int i = 0; i < childViews.size(); i++) {
                            DSItemView childView = childViews.get(i);
                            if (DSItemText.class.isInstance(childView)) {
                                DSItemText itemView = (DSItemText) childView;
                                String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                int index = StringArrayUtils.indexOf(strArray, fontSize);
                                // Only an index below the last entry can grow; the largest size is
                                // left as it is.
                                if (index >= 0 && index < strArray.length - 1) {
                                    itemView.m_fontSize = Integer.parseInt(strArray[index + 1]);
                                    itemView.m_mmh = 0.0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            } else if (DSItemTextV1.class.isInstance(childView)) {
                                DSItemTextV1 itemView = (DSItemTextV1) childView;
                                String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                int index = StringArrayUtils.indexOf(strArray, fontSize);
                                if (index >= 0 && index < strArray.length - 1) {
                                    itemView.m_fontSize = Integer.parseInt(strArray[index + 1]);
                                    itemView.m_mmh = 0.0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Starts the logo picker; its reply arrives in onActivityResult under the logo request
            // code with the chosen asset path.
            case R.id.llLogo: {
                startActivityForResult(new Intent(this, SelectLogoActivity.class), RequestCode_SelectLogo);
                break;
            }
            // Starts image selection; the picked bitmap arrives in onActivityResult under the
            // image request code.
            case R.id.llImage: {
                ImageUtils.selectImage(this, RequestCode_SelectImage);
                break;
            }
            // Opens a property dialog for the one selected item. The item type number chooses the
            // dialog, and a class check inside each case guards the cast; with zero or several
            // items selected nothing opens.
            case R.id.llProperties: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        // Types 1, 2, 3, 4, 6, 7, 8, 9, 10 and 11 have dialogs here; any other
                        // type shows nothing.
                        switch (childView.getItemType()) {
                            case 1: {
                                if (DSItemText.class.isInstance(childView)) {
                                    final DSItemText itemView = (DSItemText) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                                    final EditText editTextTextLeft = layout.findViewById(R.id.editTextTextLeft);
                                    final EditText editTextTextTop = layout.findViewById(R.id.editTextTextTop);
                                    final Spinner spinnerTextFontName = layout.findViewById(R.id.spinnerTextFontName);
                                    final Spinner spinnerTextFontSize = layout.findViewById(R.id.spinnerTextFontSize);
                                    final Spinner spinnerTextWidthScale = layout.findViewById(R.id.spinnerTextWidthScale);
                                    final Spinner spinnerTextHeightScale = layout.findViewById(R.id.spinnerTextHeightScale);
                                    final CheckBox checkBoxTextBold = layout.findViewById(R.id.checkBoxTextBold);
                                    final CheckBox checkBoxTextInverse = layout.findViewById(R.id.checkBoxTextInverse);
                                    final Spinner spinnerTextRotation = layout.findViewById(R.id.spinnerTextRotation);
                                    // Coordinates are shown with two decimals, so a position like
                                    // 12.345 is rounded to 12.35 in the box and saved that way if
                                    // OK is pressed.
                                    editTextTextLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextTextTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    if (itemView.m_fontType != 0) {
                                        spinnerTextFontName.setSelection(1);
                                    } else {
                                        spinnerTextFontName.setSelection(0);
                                    }
                                    // The font size row is found by exact text match; a size
                                    // missing from the spinner leaves its default row, which OK
                                    // then applies.
                                    for (int i = 0; i < spinnerTextFontSize.getCount(); i++) {
                                        String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                        if (fontSize.equals(spinnerTextFontSize.getItemAtPosition(i))) {
                                            spinnerTextFontSize.setSelection(i);
                                            break;
                                        }
                                    }
                                    // Width and height scales start at 1 and map to spinner rows 0
                                    // up; OK adds 1 back.
                                    spinnerTextWidthScale.setSelection(itemView.m_widthScale - 1);
                                    spinnerTextHeightScale.setSelection(itemView.m_heightScale - 1);
                                    checkBoxTextBold.setChecked(itemView.m_bold);
                                    checkBoxTextInverse.setChecked(itemView.m_inverse);
                                    // The rotation row is the angle divided by 90 and rounded: 270
                                    // gives row 3, and an item at 135 degrees gives row 2 (1.5
                                    // rounded up), so OK would store 180.
                                    spinnerTextRotation.setSelection((int) Math.round(itemView.m_rotation / 90.0));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (spinnerTextFontName.getSelectedItemPosition() != 0) {
                                                itemView.m_fontType = 1;
                                            } else {
                                                itemView.m_fontType = 0;
                                            }
                                            itemView.m_fontName = "";
                                            try {
                                                // A size entry that is not an integer leaves the
                                                // current size; the rest of the dialog is still
                                                // applied.
                                                itemView.m_fontSize = Integer.parseInt(spinnerTextFontSize.getSelectedItem().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                            itemView.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                            itemView.m_bold = checkBoxTextBold.isChecked();
                                            itemView.m_inverse = checkBoxTextInverse.isChecked();
                                            // Rotation is written back as row times 90, so it
                                            // snaps to multiples of 90.
                                            itemView.m_rotation = spinnerTextRotation.getSelectedItemPosition() * 90;
                                            // Position is parsed last; a bad left value leaves
                                            // both x and y, while a bad top value keeps the new x.
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Barcode properties: unit width, readable text position, rotation,
                            // position and height. The stored width is zeroed after a successful
                            // parse of the three numbers before rendering.
                            case 2: {
                                if (DSItemBarcode.class.isInstance(childView)) {
                                    final DSItemBarcode itemView = (DSItemBarcode) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_barcode, null);
                                    final EditText editTextBarcodeLeft = layout.findViewById(R.id.editTextBarcodeLeft);
                                    final EditText editTextBarcodeTop = layout.findViewById(R.id.editTextBarcodeTop);
                                    final EditText editTextBarcodeHeight = layout.findViewById(R.id.editTextBarcodeHeight);
                                    final Spinner spinnerBarcodeUnitWidth = layout.findViewById(R.id.spinnerBarcodeUnitWidth);
                                    final Spinner spinnerBarcodeReadableTextPosition = layout.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                                    final Spinner spinnerBarcodeRotation = layout.findViewById(R.id.spinnerBarcodeRotation);
                                    editTextBarcodeLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextBarcodeTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextBarcodeHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmBarcodeHeight));
                                    // Unit width is stored one above its spinner row: width 2
                                    // shows row 1.
                                    spinnerBarcodeUnitWidth.setSelection(itemView.m_barcodeUnitWidth - 1);
                                    spinnerBarcodeReadableTextPosition.setSelection(itemView.m_barcodeTextPosition);
                                    spinnerBarcodeRotation.setSelection((int) Math.round(itemView.m_rotation / 90.0));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemView.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                            itemView.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                            itemView.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                                itemView.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                                // Zeroing the width is inside the try, so it is
                                                // skipped when any of the three numbers fails to
                                                // parse.
                                                itemView.m_mmw = 0;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // QR properties: unit width, error correction level and position.
                            // Width and height are zeroed after the position parses.
                            case 3: {
                                if (DSItemQrcode.class.isInstance(childView)) {
                                    final DSItemQrcode itemView = (DSItemQrcode) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_qrcode, null);
                                    final EditText editTextQrcodeLeft = layout.findViewById(R.id.editTextQrcodeLeft);
                                    final EditText editTextQrcodeTop = layout.findViewById(R.id.editTextQrcodeTop);
                                    final Spinner spinnerQrcodeUnitWidth = layout.findViewById(R.id.spinnerQrcodeUnitWidth);
                                    final Spinner spinnerQrcodeErrorCorrection = layout.findViewById(R.id.spinnerQrcodeErrorCorrection);
                                    editTextQrcodeLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextQrcodeTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    spinnerQrcodeUnitWidth.setSelection(itemView.m_unitWidth - 1);
                                    spinnerQrcodeErrorCorrection.setSelection(itemView.m_ecc);
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemView.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                            itemView.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                                // Like the barcode width, both sizes are zeroed only
                                                // when both coordinates parse.
                                                itemView.m_mmw = 0;
                                                itemView.m_mmh = 0;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Rectangle properties: colour plus position and size. Unlike the
                            // text, barcode and QR dialogs, OK here does not call
                            // selectionChanged.
                            case 4: {
                                if (DSItemRect.class.isInstance(childView)) {
                                    final DSItemRect itemView = (DSItemRect) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_rect, null);
                                    EditText editTextRectLeft = layout.findViewById(R.id.editTextRectLeft);
                                    EditText editTextRectTop = layout.findViewById(R.id.editTextRectTop);
                                    EditText editTextRectWidth = layout.findViewById(R.id.editTextRectWidth);
                                    EditText editTextRectHeight = layout.findViewById(R.id.editTextRectHeight);
                                    final Spinner spinnerRectColor = layout.findViewById(R.id.spinnerRectColor);
                                    editTextRectLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextRectTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextRectWidth.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmw));
                                    editTextRectHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmh));
                                    // Any colour other than black is shown as the second (white)
                                    // entry, and OK writes back black or white.
                                    if (itemView.m_rectColor == Color.BLACK) {
                                        spinnerRectColor.setSelection(0);
                                    } else {
                                        spinnerRectColor.setSelection(1);
                                    }
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (spinnerRectColor.getSelectedItemPosition() == 0) {
                                                itemView.m_rectColor = Color.BLACK;
                                            } else {
                                                itemView.m_rectColor = Color.WHITE;
                                            }
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextRectLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextRectTop.getText().toString());
                                                itemView.m_mmw = Double.parseDouble(editTextRectWidth.getText().toString());
                                                itemView.m_mmh = Double.parseDouble(editTextRectHeight.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Box properties: position, size and border thickness; OK resets the
                            // border colour to black before parsing.
                            case 6: {
                                if (DSItemBox.class.isInstance(childView)) {
                                    final DSItemBox itemView = (DSItemBox) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_box, null);
                                    EditText editTextBoxLeft = layout.findViewById(R.id.editTextBoxLeft);
                                    EditText editTextBoxTop = layout.findViewById(R.id.editTextBoxTop);
                                    EditText editTextBoxWidth = layout.findViewById(R.id.editTextBoxWidth);
                                    EditText editTextBoxHeight = layout.findViewById(R.id.editTextBoxHeight);
                                    EditText editTextBoxBorderThickness = layout.findViewById(R.id.editTextBoxBorderThickness);

                                    editTextBoxLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextBoxTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextBoxWidth.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmw));
                                    editTextBoxHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmh));
                                    editTextBoxBorderThickness.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmBoxBorderWidth));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemView.m_boxBorderColor = Color.BLACK;
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextBoxLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextBoxTop.getText().toString());
                                                itemView.m_mmw = Double.parseDouble(editTextBoxWidth.getText().toString());
                                                itemView.m_mmh = Double.parseDouble(editTextBoxHeight.getText().toString());
                                                itemView.m_mmBoxBorderWidth = Double.parseDouble(editTextBoxBorderThickness.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Bitmap properties: only position and size are editable; the image
                            // itself is kept.
                            case 7: {
                                if (DSItemBitmap.class.isInstance(childView)) {
                                    final DSItemBitmap itemView = (DSItemBitmap) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_bitmap, null);
                                    EditText editTextBitmapLeft = layout.findViewById(R.id.editTextBitmapLeft);
                                    EditText editTextBitmapTop = layout.findViewById(R.id.editTextBitmapTop);
                                    EditText editTextBitmapWidth = layout.findViewById(R.id.editTextBitmapWidth);
                                    EditText editTextBitmapHeight = layout.findViewById(R.id.editTextBitmapHeight);
                                    editTextBitmapLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextBitmapTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextBitmapWidth.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmw));
                                    editTextBitmapHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmh));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextBitmapLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextBitmapTop.getText().toString());
                                                itemView.m_mmw = Double.parseDouble(editTextBitmapWidth.getText().toString());
                                                itemView.m_mmh = Double.parseDouble(editTextBitmapHeight.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Properties for the newer text item, including size, line spacing,
                            // scales, a two-part alignment, bold, inverse, underline, alpha and
                            // rotation. Each numeric input is parsed in its own try, so one bad
                            // field does not block the others.
                            case 8: {
                                if (DSItemTextV1.class.isInstance(childView)) {
                                    final DSItemTextV1 itemView = (DSItemTextV1) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_text_v1, null);
                                    EditText editTextTextLeft = layout.findViewById(R.id.editTextTextLeft);
                                    EditText editTextTextTop = layout.findViewById(R.id.editTextTextTop);
                                    EditText editTextTextWidth = layout.findViewById(R.id.editTextTextWidth);
                                    EditText editTextTextHeight = layout.findViewById(R.id.editTextTextHeight);
                                    final Spinner spinnerTextFontSize = layout.findViewById(R.id.spinnerTextFontSize);
                                    final EditText editTextTextLineSpacing = layout.findViewById(R.id.editTextTextLineSpacing);
                                    final Spinner spinnerTextWidthScale = layout.findViewById(R.id.spinnerTextWidthScale);
                                    final Spinner spinnerTextHeightScale = layout.findViewById(R.id.spinnerTextHeightScale);
                                    final Spinner spinnerTextHorizontalAlignment = layout.findViewById(R.id.spinnerTextHorizontalAlignment);
                                    final Spinner spinnerTextVerticalAlignment = layout.findViewById(R.id.spinnerTextVerticalAlignment);
                                    final CheckBox checkBoxTextBold = layout.findViewById(R.id.checkBoxTextBold);
                                    final CheckBox checkBoxTextInverse = layout.findViewById(R.id.checkBoxTextInverse);
                                    final CheckBox checkBoxTextUnderline = layout.findViewById(R.id.checkBoxTextUnderline);
                                    final Spinner spinnerTextAlpha = layout.findViewById(R.id.spinnerTextAlpha);
                                    final Spinner spinnerTextRotation = layout.findViewById(R.id.spinnerTextRotation);
                                    editTextTextLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextTextTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextTextWidth.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmw));
                                    editTextTextHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmh));
                                    for (int i = 0; i < spinnerTextFontSize.getCount(); i++) {
                                        String fontSize = String.format(Locale.CHINA, "%d", itemView.m_fontSize);
                                        if (fontSize.equals(spinnerTextFontSize.getItemAtPosition(i))) {
                                            spinnerTextFontSize.setSelection(i);
                                            break;
                                        }
                                    }
                                    // Line spacing is shown as an integer and parsed back with
                                    // Integer.parseInt.
                                    editTextTextLineSpacing.setText(String.format(Locale.CHINA, "%d", itemView.m_lineSpacing));
                                    spinnerTextWidthScale.setSelection(itemView.m_widthScale - 1);
                                    spinnerTextHeightScale.setSelection(itemView.m_heightScale - 1);
                                    // Bits 0x07 hold the horizontal alignment (1, 2, 4), bits 0x70 the vertical one (0x10, 0x20, 0x40)
                                    switch (itemView.m_textAlignment & 7) {
                                        case 1:
                                            spinnerTextHorizontalAlignment.setSelection(0);
                                            break;
                                        case 2:
                                            spinnerTextHorizontalAlignment.setSelection(1);
                                            break;
                                        case 4:
                                            spinnerTextHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    switch (itemView.m_textAlignment & 0x70) {
                                        case 16:
                                            spinnerTextVerticalAlignment.setSelection(0);
                                            break;
                                        case 32:
                                            spinnerTextVerticalAlignment.setSelection(1);
                                            break;
                                        case 64:
                                            spinnerTextVerticalAlignment.setSelection(2);
                                            break;
                                    }
                                    checkBoxTextBold.setChecked(itemView.m_bold);
                                    checkBoxTextInverse.setChecked(itemView.m_inverse);
                                    checkBoxTextUnderline.setChecked(itemView.m_underline);
                                    // Alpha rows step by 0.1: an alpha of 0.5 selects row 5. OK
                                    // parses the selected entry's own text rather than the row
                                    // index.
                                    spinnerTextAlpha.setSelection((int) Math.round(itemView.m_alpha / 0.1));
                                    spinnerTextRotation.setSelection((int) Math.round(itemView.m_rotation / 90.0));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                itemView.m_fontSize = Integer.parseInt(spinnerTextFontSize.getSelectedItem().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                itemView.m_lineSpacing = Integer.parseInt(editTextTextLineSpacing.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                            itemView.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                            // The alignment is rebuilt from zero by OR-ing one
                                            // horizontal and one vertical bit: horizontal row 1
                                            // and vertical row 2 give 0x02 | 0x40 = 0x42, which
                                            // reads back as rows 1 and 2.
                                            itemView.m_textAlignment = 0;
                                            switch (spinnerTextHorizontalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_textAlignment |= 1;
                                                    break;
                                                case 1:
                                                    itemView.m_textAlignment |= 2;
                                                    break;
                                                case 2:
                                                    itemView.m_textAlignment |= 4;
                                                    break;
                                            }
                                            switch (spinnerTextVerticalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_textAlignment |= 0x10;
                                                    break;
                                                case 1:
                                                    itemView.m_textAlignment |= 0x20;
                                                    break;
                                                case 2:
                                                    itemView.m_textAlignment |= 0x40;
                                                    break;
                                            }
                                            itemView.m_bold = checkBoxTextBold.isChecked();
                                            itemView.m_inverse = checkBoxTextInverse.isChecked();
                                            itemView.m_underline = checkBoxTextUnderline.isChecked();
                                            try {
                                                // If an alpha entry's text does not parse, the
                                                // previous alpha stays.
                                                itemView.m_alpha = Double.parseDouble(spinnerTextAlpha.getSelectedItem().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.m_rotation = spinnerTextRotation.getSelectedItemPosition() * 90;
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                                itemView.m_mmw = Double.parseDouble(editTextTextWidth.getText().toString());
                                                itemView.m_mmh = Double.parseDouble(editTextTextHeight.getText().toString());
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Properties for the newer barcode item: same fields as the older
                            // barcode dialog plus the two-part alignment.
                            case 9: {
                                if (DSItemBarcodeV1.class.isInstance(childView)) {
                                    final DSItemBarcodeV1 itemView = (DSItemBarcodeV1) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_barcode_v1, null);
                                    final EditText editTextBarcodeLeft = layout.findViewById(R.id.editTextBarcodeLeft);
                                    final EditText editTextBarcodeTop = layout.findViewById(R.id.editTextBarcodeTop);
                                    final EditText editTextBarcodeHeight = layout.findViewById(R.id.editTextBarcodeHeight);
                                    final Spinner spinnerBarcodeUnitWidth = layout.findViewById(R.id.spinnerBarcodeUnitWidth);
                                    final Spinner spinnerBarcodeReadableTextPosition = layout.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                                    final Spinner spinnerBarcodeHorizontalAlignment = layout.findViewById(R.id.spinnerBarcodeHorizontalAlignment);
                                    final Spinner spinnerBarcodeVerticalAlignment = layout.findViewById(R.id.spinnerBarcodeVerticalAlignment);
                                    final Spinner spinnerBarcodeRotation = layout.findViewById(R.id.spinnerBarcodeRotation);
                                    editTextBarcodeLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextBarcodeTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    editTextBarcodeHeight.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmBarcodeHeight));
                                    spinnerBarcodeUnitWidth.setSelection(itemView.m_barcodeUnitWidth - 1);
                                    spinnerBarcodeReadableTextPosition.setSelection(itemView.m_barcodeTextPosition);
                                    switch (itemView.m_barcodeAlignment & 7) {
                                        case 1:
                                            spinnerBarcodeHorizontalAlignment.setSelection(0);
                                            break;
                                        case 2:
                                            spinnerBarcodeHorizontalAlignment.setSelection(1);
                                            break;
                                        case 4:
                                            spinnerBarcodeHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    switch (itemView.m_barcodeAlignment & 0x70) {
                                        case 16:
                                            spinnerBarcodeVerticalAlignment.setSelection(0);
                                            break;
                                        case 32:
                                            spinnerBarcodeVerticalAlignment.setSelection(1);
                                            break;
                                        case 64:
                                            spinnerBarcodeVerticalAlignment.setSelection(2);
                                            break;
                                    }
                                    spinnerBarcodeRotation.setSelection((int) Math.round(itemView.m_rotation / 90.0));
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemView.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                            itemView.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                            itemView.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                            // The alignment uses the same bit layout as the text
                                            // item: low three bits horizontal, bits 0x10 to 0x40
                                            // vertical.
                                            itemView.m_barcodeAlignment = 0;
                                            switch (spinnerBarcodeHorizontalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_barcodeAlignment |= 1;
                                                    break;
                                                case 1:
                                                    itemView.m_barcodeAlignment |= 2;
                                                    break;
                                                case 2:
                                                    itemView.m_barcodeAlignment |= 4;
                                                    break;
                                            }
                                            switch (spinnerBarcodeVerticalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_barcodeAlignment |= 0x10;
                                                    break;
                                                case 1:
                                                    itemView.m_barcodeAlignment |= 0x20;
                                                    break;
                                                case 2:
                                                    itemView.m_barcodeAlignment |= 0x40;
                                                    break;
                                            }
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                                itemView.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                                itemView.m_mmw = 0;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Properties for the newer QR item: unit width, error correction,
                            // position and the two-part alignment.
                            case 10: {
                                if (DSItemQrcodeV1.class.isInstance(childView)) {
                                    final DSItemQrcodeV1 itemView = (DSItemQrcodeV1) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_qrcode_v1, null);
                                    final EditText editTextQrcodeLeft = layout.findViewById(R.id.editTextQrcodeLeft);
                                    final EditText editTextQrcodeTop = layout.findViewById(R.id.editTextQrcodeTop);
                                    final Spinner spinnerQrcodeUnitWidth = layout.findViewById(R.id.spinnerQrcodeUnitWidth);
                                    final Spinner spinnerQrcodeErrorCorrection = layout.findViewById(R.id.spinnerQrcodeErrorCorrection);
                                    final Spinner spinnerQrcodeHorizontalAlignment = layout.findViewById(R.id.spinnerQrcodeHorizontalAlignment);
                                    final Spinner spinnerQrcodeVerticalAlignment = layout.findViewById(R.id.spinnerQrcodeVerticalAlignment);
                                    editTextQrcodeLeft.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmx));
                                    editTextQrcodeTop.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmy));
                                    spinnerQrcodeUnitWidth.setSelection(itemView.m_unitWidth - 1);
                                    spinnerQrcodeErrorCorrection.setSelection(itemView.m_ecc);
                                    switch (itemView.m_qrcodeAlignment & 7) {
                                        case 1:
                                            spinnerQrcodeHorizontalAlignment.setSelection(0);
                                            break;
                                        case 2:
                                            spinnerQrcodeHorizontalAlignment.setSelection(1);
                                            break;
                                        case 4:
                                            spinnerQrcodeHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    switch (itemView.m_qrcodeAlignment & 0x70) {
                                        case 16:
                                            spinnerQrcodeVerticalAlignment.setSelection(0);
                                            break;
                                        case 32:
                                            spinnerQrcodeVerticalAlignment.setSelection(1);
                                            break;
                                        case 64:
                                            spinnerQrcodeVerticalAlignment.setSelection(2);
                                            break;
                                    }
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            itemView.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                            itemView.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                            // Rebuilt from zero with one horizontal bit and one
                                            // vertical bit, matching what the dialog decoded
                                            // above.
                                            itemView.m_qrcodeAlignment = 0;
                                            switch (spinnerQrcodeHorizontalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_qrcodeAlignment |= 1;
                                                    break;
                                                case 1:
                                                    itemView.m_qrcodeAlignment |= 2;
                                                    break;
                                                case 2:
                                                    itemView.m_qrcodeAlignment |= 4;
                                                    break;
                                            }
                                            switch (spinnerQrcodeVerticalAlignment.getSelectedItemPosition()) {
                                                case 0:
                                                    itemView.m_qrcodeAlignment |= 0x10;
                                                    break;
                                                case 1:
                                                    itemView.m_qrcodeAlignment |= 0x20;
                                                    break;
                                                case 2:
                                                    itemView.m_qrcodeAlignment |= 0x40;
                                                    break;
                                            }
                                            try {
                                                itemView.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                                itemView.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                                itemView.m_mmw = 0;
                                                itemView.m_mmh = 0;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            selectionChanged(mPageView);
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                            // Line properties: the dialog shows the start point computed from the
                            // line's geometry, with length, thickness and colour; OK rebuilds the
                            // line keeping its current rotation.
                            case 11: {
                                if (DSItemLineV1.class.isInstance(childView)) {
                                    final DSItemLineV1 itemView = (DSItemLineV1) childView;
                                    final View layout = getLayoutInflater().inflate(R.layout.layout_edit_line_v1, null);
                                    final EditText editTextLineStartX = layout.findViewById(R.id.editTextLineStartX);
                                    final EditText editTextLineStartY = layout.findViewById(R.id.editTextLineStartY);
                                    final EditText editTextLineLength = layout.findViewById(R.id.editTextLineLength);
                                    final EditText editTextLineThickness = layout.findViewById(R.id.editTextLineThickness);
                                    final Spinner spinnerLineColor = layout.findViewById(R.id.spinnerLineColor);
                                    DSUtils.DSMathUtils.QPointF ptStart = new DSUtils.DSMathUtils.QPointF();
                                    DSUtils.DSMathUtils.QPointF ptEnd = new DSUtils.DSMathUtils.QPointF();
                                    // The start point is derived from the item, since the line's
                                    // stored values are its length, thickness and rotation rather
                                    // than two endpoints.
                                    DSUtils.getLine_StartPos_EndPos(itemView, ptStart, ptEnd);
                                    editTextLineStartX.setText(String.format(Locale.CHINA, "%.2f", ptStart.x));
                                    editTextLineStartY.setText(String.format(Locale.CHINA, "%.2f", ptStart.y));
                                    editTextLineLength.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmLineLength));
                                    editTextLineThickness.setText(String.format(Locale.CHINA, "%.2f", itemView.m_mmLineThickness));
                                    if (itemView.m_lineColor == Color.BLACK) {
                                        spinnerLineColor.setSelection(0);
                                    } else {
                                        spinnerLineColor.setSelection(1);
                                    }
                                    new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (spinnerLineColor.getSelectedItemPosition() == 0) {
                                                itemView.m_lineColor = Color.BLACK;
                                            } else {
                                                itemView.m_lineColor = Color.WHITE;
                                            }
                                            try {
                                                double mmStartX = Double.parseDouble(editTextLineStartX.getText().toString());
                                                double mmStartY = Double.parseDouble(editTextLineStartY.getText().toString());
                                                double mmLineLength = Double.parseDouble(editTextLineLength.getText().toString());
                                                double mmLineThickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                                // The existing angle is passed back in, so editing
                                                // length or start point does not rotate the line; a
                                                // parse failure leaves the geometry unchanged but
                                                // still renders and stages.
                                                DSUtils.setLine_StartPos_Length_Thickness_Degree(itemView, mmStartX, mmStartY, mmLineLength, mmLineThickness, itemView.m_rotation);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            itemView.renderContent();
                                            itemView.updateView();
                                            mUndoRedoManager.Stage();
                                        }
                                    }).setNegativeButton(R.string.dialog_cancel, null).show();
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Rotates the whole page clockwise, then refits the view since width and height swap.
            case R.id.llRotate: {
                if (mPageView != null) {
                    DSUtils.clockwiseRotatePageView(mPageView);
                    llZoomFit.performClick();
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // The four angle buttons share one scheme: a line is rebuilt from its current start
            // point with its length and thickness at the new angle, so it pivots around its start;
            // any other single item just gets the angle as its rotation.
            case R.id.llLineDegree0: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        if (DSItemLineV1.class.isInstance(childView)) {
                            DSItemLineV1 itemView = (DSItemLineV1) childView;
                            DSUtils.DSMathUtils.QPointF ptStart = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF ptEnd = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemView, ptStart, ptEnd);
                            // Rebuilding from the start point keeps that end fixed: a horizontal
                            // line turned to 90 swings around its starting end.
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemView, ptStart.x, ptStart.y, itemView.m_mmLineLength, itemView.m_mmLineThickness, 0);
                            childView.renderContent();
                            childView.updateView();
                        } else {
                            // Non-line items take the angle directly; text set this way can hold
                            // 45 or 135, which the property dialogs show rounded to the nearest
                            // 90-degree row.
                            childView.m_rotation = 0;
                            childView.renderContent();
                            childView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same pattern with 135 degrees.
            case R.id.llLineDegree135: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        if (DSItemLineV1.class.isInstance(childView)) {
                            DSItemLineV1 itemView = (DSItemLineV1) childView;
                            DSUtils.DSMathUtils.QPointF ptStart = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF ptEnd = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemView, ptStart, ptEnd);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemView, ptStart.x, ptStart.y, itemView.m_mmLineLength, itemView.m_mmLineThickness, 135);
                            childView.renderContent();
                            childView.updateView();
                        } else {
                            childView.m_rotation = 135;
                            childView.renderContent();
                            childView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same pattern with 90 degrees.
            case R.id.llLineDegree90: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        if (DSItemLineV1.class.isInstance(childView)) {
                            DSItemLineV1 itemView = (DSItemLineV1) childView;
                            DSUtils.DSMathUtils.QPointF ptStart = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF ptEnd = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemView, ptStart, ptEnd);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemView, ptStart.x, ptStart.y, itemView.m_mmLineLength, itemView.m_mmLineThickness, 90);
                            childView.renderContent();
                            childView.updateView();
                        } else {
                            childView.m_rotation = 90;
                            childView.renderContent();
                            childView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same pattern with 45 degrees.
            case R.id.llLineDegree45: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (childViews.size() == 1) {
                        DSItemView childView = childViews.get(0);
                        if (DSItemLineV1.class.isInstance(childView)) {
                            DSItemLineV1 itemView = (DSItemLineV1) childView;
                            DSUtils.DSMathUtils.QPointF ptStart = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF ptEnd = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemView, ptStart, ptEnd);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemView, ptStart.x, ptStart.y, itemView.m_mmLineLength, itemView.m_mmLineThickness, 45);
                            childView.renderContent();
                            childView.updateView();
                        } else {
                            childView.m_rotation = 45;
                            childView.renderContent();
                            childView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Locking and unlocking change only the items' locked flag; no undo step is staged for
            // either.
            case R.id.llLock: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsLocked(childViews, true);
                }
                break;
            }
            case R.id.llUnlock: {
                if (mPageView != null) {
                    List<DSItemView> childViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsLocked(childViews, false);
                }
                break;
            }
            // Tapping the area around the page clears the selection; there is no break because
            // this is the switch's last case.
            case R.id.layoutLabel: {
                Log.i(TAG, "onClick layoutLabel");
                if (mPageView != null) {
                    List<DSItemView> selectedChildViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsSelected(selectedChildViews, false);
                }
            }
        }
    }


    /**
     * Page selection callback, also called directly after dialogs edit an item. It shows or hides
     * the toolbars for the selection size and type, and reloads the quick text box for a single
     * plain text item.
     */
    @Override
    public void selectionChanged(DSPageView pageview) {
        List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(pageview);
        // The first block sets the edit rows: nothing selected hides them, one or two items show
        // all but distribute, and three or more show distribute as well. INVISIBLE keeps their
        // space so the layout does not jump.
        if (selectedChildItemViews.size() == 0) {
            llPropertiesBar.setVisibility(View.INVISIBLE);
            svEditBar.setVisibility(View.INVISIBLE);
            llAlign.setVisibility(View.INVISIBLE);
            llDistribute.setVisibility(View.INVISIBLE);
        } else if (selectedChildItemViews.size() == 1) {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.GONE);
        } else if (selectedChildItemViews.size() == 2) {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.GONE);
        } else {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.VISIBLE);
        }

        // The second block sets the detail rows, starting from all hidden for a single item and
        // turning on only what that item supports.
        if (selectedChildItemViews.size() == 0) {
            llProperties.setVisibility(View.GONE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
        } else if (selectedChildItemViews.size() == 1) {
            llProperties.setVisibility(View.VISIBLE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);

            // With exactly one item selected, get(0) is that item; its type decides whether font
            // or line controls appear.
            DSItemView lastSelectedChildItemView = selectedChildItemViews.get(0);
            // Item types 1 and 8 carry text, 5 and 11 carry lines
            switch (lastSelectedChildItemView.getItemType()) {
                case 1:
                    svFontControl.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    svLineControl.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    svFontControl.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    svLineControl.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Text input is offered for any single item whose data is EPLStringData, including
            // barcodes and QR codes, not just text.
            if (EPLStringData.class.isInstance(lastSelectedChildItemView.m_itemData)) {
                llTextInput.setVisibility(View.VISIBLE);
                EPLStringData stringData = EPLStringData.class.cast(lastSelectedChildItemView.m_itemData);
                List<EPLStringDataField> fieldList = EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(stringData.m_str);
                // The quick text box and scan button appear only for exactly one field of type 0;
                // items with variables or several fields show the row without them.
                if (fieldList.size() == 1 && fieldList.get(0).m_fieldType == 0) {
                    etText.setVisibility(View.VISIBLE);
                    llScan.setVisibility(View.VISIBLE);

                    // The watcher is detached while the text is set, so loading the box does not
                    // write back into the item or stage an undo step; it is reattached afterwards.
                    etText.removeTextChangedListener(etTextChangedListener);
                    etText.setText(fieldList.get(0).m_fieldContent);
                    etText.addTextChangedListener(etTextChangedListener);
                } else {
                    etText.setVisibility(View.GONE);
                    llScan.setVisibility(View.GONE);
                }
            }
        } else {
            // With several items selected, properties and text input stay hidden, and font
            // controls appear if any selected item is type 1 or 8.
            llProperties.setVisibility(View.GONE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
            for (DSItemView itemView : selectedChildItemViews) {
                switch (itemView.getItemType()) {
                    case 1:
                    case 8:
                        svFontControl.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles replies from the image picker, the scanner and the logo picker by request code;
     * other codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // A picked image is added as a bitmap item.
            case RequestCode_SelectImage:
                // Picked images are first limited to the page's pixel size, then sized in page
                // units and added at the top-left corner; the new item is not selected.
                if (resultCode == Activity.RESULT_OK) {

                    Bitmap bitmap = ImageUtils.getResultImage(this, data);
                    if (bitmap != null) {
                        // Page size in pixels is length / 25.4 * dpi, truncated: a 48 by 30 page
                        // at 203 dpi allows 383 by 239 pixels.
                        int maxWidth = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi);
                        int maxHeight = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi);
                        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                            bitmap = ImageUtils.scaleImageIfWidthOrHeightOutOfRange(bitmap, maxWidth, maxHeight);
                        }
                    }
                    if (bitmap != null) {
                        DSItemBitmap bitmapItem = new DSItemBitmap(this);
                        bitmapItem.m_dpi = mPageView.m_dpi;
                        bitmapItem.m_scale = mPageView.m_scale;
                        bitmapItem.m_mmx = 0;
                        bitmapItem.m_mmy = 0;
                        // Pixel size converts back with px / dpi * 25.4. For a 300 by 200 pixel
                        // image at 203 dpi on a 48 by 30 page: width 37.54 exceeds 24, so it
                        // becomes 24 with height 16; 16 exceeds 15, so height becomes 15 and width
                        // 22.5.
                        bitmapItem.m_mmw = (double) bitmap.getWidth() / bitmapItem.m_dpi * 25.4;
                        bitmapItem.m_mmh = (double) bitmap.getHeight() / bitmapItem.m_dpi * 25.4;
                        // Keep a new image within half of the page, preserving its aspect ratio;
                        // the height is checked again after the width is capped
                        if (bitmapItem.m_mmw > mPageView.m_mmw / 2.0) {
                            bitmapItem.m_mmw = mPageView.m_mmw / 2.0;
                            bitmapItem.m_mmh = (double) bitmap.getHeight() / (double) bitmap.getWidth() * bitmapItem.m_mmw;
                        }
                        if (bitmapItem.m_mmh > mPageView.m_mmh / 2.0) {
                            bitmapItem.m_mmh = mPageView.m_mmh / 2.0;
                            bitmapItem.m_mmw = (double) bitmap.getWidth() / (double) bitmap.getHeight() * bitmapItem.m_mmh;
                        }
                        // The bitmap is kept on the item and rendered from it, then added to the
                        // page and staged as one undo step.
                        bitmapItem.m_bitmap = bitmap;
                        bitmapItem.renderContent();

                        bitmapItem.updateView();
                        mPageView.addChildItemView(bitmapItem);
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            // A scan result is inserted into the quick text box at the cursor; if the watcher is
            // attached, the item and undo history update through it.
            case RequestCode_ScanBarcodeAndQrcode:
                if (resultCode == Activity.RESULT_OK) {
                    String scanResult = ScanUtils.getScanResult(resultCode, data);
                    if (scanResult != null && !scanResult.isEmpty()) {
                        // A cursor before the start or at or past the end appends, so a cursor at
                        // the end gives the same result as inserting there.
                        int cursorpos = etText.getSelectionStart();
                        Editable editText = etText.getEditableText();
                        if (cursorpos < 0 || cursorpos >= editText.length())
                            editText.append(scanResult);
                        else
                            editText.insert(cursorpos, scanResult);
                    }
                }
                break;
            case RequestCode_SelectLogo:
                // The logo comes back as a path in the app's assets.
                if (resultCode == Activity.RESULT_OK) {
                    // The logo is loaded from the app's assets by the returned path and goes
                    // through the same page-size limit as images.
                    String path = data.getStringExtra("Extra_LogoPath");
                    Bitmap bitmap = LogoManager.getImageFromAssetsFile(this, path);
                    if (bitmap != null) {
                        int maxWidth = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi);
                        int maxHeight = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi);
                        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                            bitmap = ImageUtils.scaleImageIfWidthOrHeightOutOfRange(bitmap, maxWidth, maxHeight);
                        }
                    }

                    if (bitmap != null) {
                        DSItemBitmap bitmapItem = new DSItemBitmap(this);
                        bitmapItem.m_dpi = mPageView.m_dpi;
                        bitmapItem.m_scale = mPageView.m_scale;
                        bitmapItem.m_mmx = 0;
                        bitmapItem.m_mmy = 0;
                        // Logos keep their pixel size converted to page units with no half-page
                        // cap, so a 300 pixel wide logo at 203 dpi is about 37.5 wide on a 48 wide
                        // page.
                        bitmapItem.m_mmw = (double) bitmap.getWidth() / bitmapItem.m_dpi * 25.4;
                        bitmapItem.m_mmh = (double) bitmap.getHeight() / bitmapItem.m_dpi * 25.4;
                        bitmapItem.m_bitmap = bitmap;
                        bitmapItem.renderContent();

                        bitmapItem.updateView();
                        mPageView.addChildItemView(bitmapItem);
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            default:
                // Codes not handled here, such as those started by fragments or libraries, are
                // passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the camera permission reply: if the permission is now held, the scan starts with the
     * scan request code; a refusal does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // After the permission reply, scanning starts only if camera permission is now held;
            // its result comes back as the scan request.
            case RequestCode_RequestCameraPermission: {
                if(ScanUtils.hasCameraPermission(this)){
                    ScanUtils.startScan(this, RequestCode_ScanBarcodeAndQrcode);
                }
            }
        }
    }

    /**
     * The back key goes through the return button, so leaving with unsaved changes asks about
     * saving instead of closing at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            llReturn.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Suggests where a new item goes: one unit in from the left, just below the lowest existing
     * item, falling back to the top-left corner when that space is short.
     */
    private PointF suitableNewItemPosition() {
        DSUtils.DSMathUtils.QRectF itemBounds = DSUtils.getItemViewsBoundingRect(DSUtils.getPageViewAllChildItemViews(mPageView));
        // There must be at least 4 units between the items' bottom and the page's bottom: with a
        // bottom of 20 on a 30-high page, 24 fits and the item goes at y = 21; with a bottom of
        // 27, 31 exceeds 30, so it goes at (1, 1).
        if(itemBounds.bottom() + 4 <= mPageView.m_mmh) {
            return new PointF(1f, (float)itemBounds.bottom() + 1f);
        } else {
            return new PointF(1f, 1f);
        }
    }
}
