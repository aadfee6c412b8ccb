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

/**
 * Editor screen for one label template, passed in under Extra_TemplateItem. Edits that change the
 * page (text typing, item drags, stretch drags) stage a snapshot in the undo/redo manager.
 */
public class EditTemplateActivity extends AppCompatActivity
        implements View.OnClickListener, DSPageView.DSPageViewSelectionChangedListener {
    /**
     * Intent extra key. The launching intent must carry a Serializable TemplateItem here, since
     * onCreate casts and reads it without a null check.
     */
    public static final String Extra_TemplateItem = "Extra_TemplateItem";
    private static final String TAG = "EditTemplateActivity";

    private TemplateItem mTemplateItem;
    /**
     * Created with the activity but unusable until onCreate sets its staging directory and
     * listener and calls Reset().
     */
    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();
    private EPLPageData mPageData;
    private EPLPageLayout mPageLayout;
    private DSPageView mPageView;
    private DSLabelView mLabelView;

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
    private LinearLayout llPropertiesBar;
    private LinearLayout llProperties;
    private LinearLayout llTextInput;
    private HorizontalScrollView svLineControl;
    private HorizontalScrollView svFontControl;
    private EditText etText;
    private LinearLayout llScan;
    private LinearLayout llEditField;
    private LinearLayout llLineDegree0;
    private LinearLayout llLineDegree90;
    private LinearLayout llLineDegree45;
    private LinearLayout llLineDegree135;
    private LinearLayout llTextSizePlus;
    private LinearLayout llTextSizeMinus;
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

    private ImageView ivStretchRight;
    private ImageView ivStretchBottom;

    /**
     * Request codes only need to be distinct from each other, so new ones must avoid the values 1
     * to 4.
     */
    private static final int RequestCode_RequestCameraPermission = 2;
    private static final int RequestCode_ScanBarcodeAndQrcode = 3;
    private static final int RequestCode_SelectLogo = 4;
    private static final int RequestCode_SelectImage = 1;

    /**
     * Copies text box edits into the selected text item, but only when the edit maps onto that
     * item's single plain field.
     */
    private TextWatcher etTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            List<DSItemView> selectedItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);

            // The do/while(false) is a breakable block. Every break leaves the item untouched and
            // stages no undo state.
            do {
                // With zero or several items selected, typing changes nothing on the page.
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

                // Identical content stops here, so setting the box to the text the item already
                // holds does not push a duplicate undo state.
                if (eplStringDataField.m_fieldContent.compareTo(charSequence.toString()) == 0) {
                    break;
                }
                eplStringDataField.m_fieldContent = charSequence.toString();
                // Order matters here: update the field, rebuild m_str, refresh the item view, then
                // stage. Stage() snapshots through onGetCurrentState, so it must run after the
                // page reflects the edit.
                eplStringData.m_str = EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields);
                EPLUtils.translatePageViewChildItemViewItemData(mPageView, dsItemView);
                mUndoRedoManager.Stage();
            } while (false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * One undo state is the whole page serialized to JSON, stored as bytes.
     */
    private DSUtils.DSUndoRedoManager.DSUndoRedoListener mUndoRedoListener = new DSUtils.DSUndoRedoManager.DSUndoRedoListener() {
        @Override
        public byte[] onGetCurrentState() {
            // getBytes() and new String(state) both use the platform default charset. The two
            // sides must stay paired, or non-ASCII text will not round-trip.
            return EPLUtils.serializePageViewToJsonString(mPageView).getBytes();
        }

        @Override
        public void onCurrentStateChanged(byte[] state) {
            // A null state restores nothing and leaves the page as it is.
            if (state != null) {
                EPLUtils.deserializePageViewFromJsonString(mPageView, new String(state));
                // Refits the view after a restore, because the restored page may differ in size
                // from the one shown.
                llZoomFit.performClick();
            }
        }

        @Override
        public void onUndoRedoListChanged() {
            Log.i(TAG, "Undo:" + mUndoRedoManager.m_undoFileList.size() + " Redo:" + mUndoRedoManager.m_redoFileList.size());
        }
    };

    private DSPageView.DSPageViewTouchEventListener mPageViewTouchEventListener = new DSPageView.DSPageViewTouchEventListener() {
        // A single flag is shared by item drags and stretch drags. It is set on any move and
        // cleared on release.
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
                    // Only a gesture that moved stages a state. A plain tap on an item or a
                    // stretch button adds no undo step.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);

        layoutLabel = (RelativeLayout) findViewById(R.id.layoutLabel);
        llReturn = (LinearLayout) findViewById(R.id.llReturn);
        llSave = (LinearLayout) findViewById(R.id.llSave);
        llRotate = (LinearLayout) findViewById(R.id.llRotate);
        llPrint = (LinearLayout) findViewById(R.id.llPrint);
        llSelectAll = (LinearLayout) findViewById(R.id.llSelectAll);
        llSingleSelection = (LinearLayout) findViewById(R.id.llSingleSelection);
        llMultiSelection = (LinearLayout) findViewById(R.id.llMultiSelection);
        llUndo = (LinearLayout) findViewById(R.id.llUndo);
        llRedo = (LinearLayout) findViewById(R.id.llRedo);
        llZoomIn = (LinearLayout) findViewById(R.id.llZoomIn);
        llZoomOut = (LinearLayout) findViewById(R.id.llZoomOut);
        llZoomFit = (LinearLayout) findViewById(R.id.llZoomFit);
        llText = (LinearLayout) findViewById(R.id.llText);
        llBarcode = (LinearLayout) findViewById(R.id.llBarcode);
        llQrcode = (LinearLayout) findViewById(R.id.llQrcode);
        llRect = (LinearLayout) findViewById(R.id.llRect);
        llLine = (LinearLayout) findViewById(R.id.llLine);
        llBox = (LinearLayout) findViewById(R.id.llBox);
        llImage = (LinearLayout) findViewById(R.id.llImage);
        llLogo = (LinearLayout) findViewById(R.id.llLogo);
        llPage = (LinearLayout) findViewById(R.id.llPage);
        llSetup = (LinearLayout) findViewById(R.id.llSetup);
        llVariables = (LinearLayout) findViewById(R.id.llVariables);
        llCounters = (LinearLayout) findViewById(R.id.llCounters);
        llPropertiesBar = (LinearLayout) findViewById(R.id.llPropertiesBar);
        llProperties = (LinearLayout) findViewById(R.id.llProperties);
        llTextInput = (LinearLayout) findViewById(R.id.llTextInput);
        svLineControl = (HorizontalScrollView) findViewById(R.id.svLineControl);
        svFontControl = (HorizontalScrollView) findViewById(R.id.svFontControl);
        etText = (EditText) findViewById(R.id.etText);
        llScan = (LinearLayout) findViewById(R.id.llScan);
        llEditField = (LinearLayout) findViewById(R.id.llEditField);
        llLineDegree0 = (LinearLayout) findViewById(R.id.llLineDegree0);
        llLineDegree90 = (LinearLayout) findViewById(R.id.llLineDegree90);
        llLineDegree45 = (LinearLayout) findViewById(R.id.llLineDegree45);
        llLineDegree135 = (LinearLayout) findViewById(R.id.llLineDegree135);
        llTextSizePlus = (LinearLayout) findViewById(R.id.llTextSizePlus);
        llTextSizeMinus = (LinearLayout) findViewById(R.id.llTextSizeMinus);
        svEditBar = (HorizontalScrollView) findViewById(R.id.svEditBar);
        llCopy = (LinearLayout) findViewById(R.id.llCopy);
        llDelete = (LinearLayout) findViewById(R.id.llDelete);
        llMoveToTop = (LinearLayout) findViewById(R.id.llMoveToTop);
        llMoveToBottom = (LinearLayout) findViewById(R.id.llMoveToBottom);
        llLock = (LinearLayout) findViewById(R.id.llLock);
        llUnlock = (LinearLayout) findViewById(R.id.llUnlock);
        llMoveLeft = (LinearLayout) findViewById(R.id.llMoveLeft);
        llMoveRight = (LinearLayout) findViewById(R.id.llMoveRight);
        llMoveUp = (LinearLayout) findViewById(R.id.llMoveUp);
        llMoveDown = (LinearLayout) findViewById(R.id.llMoveDown);
        llLayoutHorizontalCenter = (LinearLayout) findViewById(R.id.llLayoutHorizontalCenter);
        llLayoutVerticalCenter = (LinearLayout) findViewById(R.id.llLayoutVerticalCenter);
        llAlign = (LinearLayout) findViewById(R.id.llAlign);
        llAlignLeft = (LinearLayout) findViewById(R.id.llAlignLeft);
        llAlignRight = (LinearLayout) findViewById(R.id.llAlignRight);
        llAlignVerticalCenter = (LinearLayout) findViewById(R.id.llAlignVerticalCenter);
        llAlignTop = (LinearLayout) findViewById(R.id.llAlignTop);
        llAlignBottom = (LinearLayout) findViewById(R.id.llAlignBottom);
        llAlignHorizontalCenter = (LinearLayout) findViewById(R.id.llAlignHorizontalCenter);
        llDistribute = (LinearLayout) findViewById(R.id.llDistribute);
        llDistributeHorizontalSpacing = (LinearLayout) findViewById(R.id.llDistributeHorizontalSpacing);
        llDistributeVerticalSpacing = (LinearLayout) findViewById(R.id.llDistributeVerticalSpacing);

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

        mLabelView = new DSLabelView(EditTemplateActivity.this);
        layoutLabel.addView(mLabelView);

        mPageView = mLabelView.getPageView();
        // Defaults applied before the template JSON is loaded. At 203 dots per inch, 48 x 30 mm is
        // about 383 x 240 dots.
        mPageView.m_mmw = 48;
        mPageView.m_mmh = 30;
        mPageView.m_dpi = 203;
        mPageView.m_scale = 1.0;
        mPageView.registerSelectionChangedListener(this);
        mPageView.registerTouchEventListener(mPageViewTouchEventListener);

        // The activity and the page view hold the same data and layout instances, so changes made
        // through either are seen by both.
        mPageView.m_pageData = (mPageData = new EPLPageData());
        mPageView.m_pageLayout = (mPageLayout = new EPLPageLayout());

        ivStretchRight = new ImageView(this);
        ivStretchRight.setImageResource(R.drawable.stretch_right);
        ivStretchRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Stretch handles are 40 dp squares converted to pixels for this screen's density.
        ivStretchRight.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40), DensityUtils.dp2px(this, 40)));

        ivStretchBottom = new ImageView(this);
        ivStretchBottom.setImageResource(R.drawable.stretch_bottom);
        ivStretchBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivStretchBottom.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40), DensityUtils.dp2px(this, 40)));

        mPageView.setStretchButtons(ivStretchRight, ivStretchBottom);

        // A missing or mistyped extra makes the next line fail with a NullPointerException.
        mTemplateItem = (TemplateItem) getIntent().getSerializableExtra(Extra_TemplateItem);

        // The template is loaded into the page before the undo manager is reset, so the undo
        // history begins with the loaded template rather than the defaults.
        EPLUtils.deserializePageViewFromJsonString(mPageView, mTemplateItem.m_templateForm.m_templateFormJsonString);

        // The staging directory and listener are assigned before Reset(), so the reset works on
        // that directory and reports through this listener.
        mUndoRedoManager.m_stageDirectory = TemplateManager.getTemplatesUndoRedoStagingDirectory();
        mUndoRedoManager.m_listener = mUndoRedoListener;
        mUndoRedoManager.Reset();

        // The page view has no size before its first layout, so zoom-to-fit waits for it. The
        // listener removes itself, so the fit runs once and not on every later layout.
        mPageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                llZoomFit.performClick();
            }
        });
        // Fires this activity's selection handler once for the loaded page before any touch
        // happens.
        mPageView.triggerSelectionChangedEvent();
        // A simulated click, so startup goes through the same handler as pressing the
        // single-selection button.
        llSingleSelection.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
