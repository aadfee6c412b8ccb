package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLStringDataField;
import com.bratatix.editprint.scalelabel.mylabel.Utils.ImageUtils;
import com.bratatix.editprint.scalelabel.mylabel.Utils.ScanUtils;
import java.util.List;

public class EditTemplateActivity extends AppCompatActivity implements View.OnClickListener, DSPageView.DSPageViewSelectionChangedListener {
    private DSPageView mPageView;

    private LinearLayout llReturn;

    private LinearLayout llPropertiesBar;
    private LinearLayout llAlign;
    private LinearLayout llDistribute;

    private HorizontalScrollView svEditBar;

    private LinearLayout llProperties;

    private HorizontalScrollView svFontControl;

    private LinearLayout llTextInput;
    private EditText etText;

    private HorizontalScrollView svLineControl;
    private LinearLayout llScan;

    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();

    @Override
    public void selectionChanged(DSPageView pageview) {
        List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(pageview);
        // Distribute needs at least three selected items; alignment needs one or more. With
        // nothing selected the bars turn INVISIBLE rather than GONE, so they keep their layout
        // space.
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
            if (EPLStringData.class.isInstance(lastSelectedChildItemView.m_itemData)) {
                llTextInput.setVisibility(View.VISIBLE);
                EPLStringData stringData = EPLStringData.class.cast(lastSelectedChildItemView.m_itemData);
                List<EPLStringDataField> fieldList = EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(stringData.m_str);
                // Only a string that splits into one field of type 0 is edited directly; otherwise
                // the text input area stays visible but without the edit box and scan button.
                if (fieldList.size() == 1 && fieldList.get(0).m_fieldType == 0) {
                    etText.setVisibility(View.VISIBLE);
                    llScan.setVisibility(View.VISIBLE);

                    // Detach the listener while filling the box, so that showing the selected
                    // item's text is not handled as a user edit; reattach it afterwards so later
                    // typing is handled.
                    etText.removeTextChangedListener(etTextChangedListener);
                    etText.setText(fieldList.get(0).m_fieldContent);
                    etText.addTextChangedListener(etTextChangedListener);
                } else {
                    etText.setVisibility(View.GONE);
                    llScan.setVisibility(View.GONE);
                }
            }
        } else {
            // With several items selected the font controls show if any item has type 1 or 8,
            // while line controls and text input stay hidden.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Request 1 returns a picked image to add as a bitmap item.
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    Bitmap bitmap = ImageUtils.getResultImage(this, data);
                    if (bitmap != null) {
                        // Page size in mm to printer pixels at 25.4 mm per inch, e.g. a 40 mm page
                        // at 203 dpi gives 40 / 25.4 * 203 = 319.68, truncated to 319 px.
                        int maxWidth = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi);
                        int maxHeight = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi);
                        // Shrink only when a side exceeds the page in pixels; smaller images keep
                        // their pixel size.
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
                        // Pixels back to mm at the page dpi, e.g. 400 px at 203 dpi gives 50.0 mm.
                        bitmapItem.m_mmw = (double) bitmap.getWidth() / bitmapItem.m_dpi * 25.4;
                        bitmapItem.m_mmh = (double) bitmap.getHeight() / bitmapItem.m_dpi * 25.4;
                        // Keep a new image within half of the page, preserving its aspect ratio
                        if (bitmapItem.m_mmw > mPageView.m_mmw / 2.0) {
                            bitmapItem.m_mmw = mPageView.m_mmw / 2.0;
                            bitmapItem.m_mmh = (double) bitmap.getHeight() / (double) bitmap.getWidth() * bitmapItem.m_mmw;
                        } else if (bitmapItem.m_mmh > mPageView.m_mmh / 2.0) {
                            bitmapItem.m_mmh = mPageView.m_mmh / 2.0;
                            bitmapItem.m_mmw = (double) bitmap.getWidth() / (double) bitmap.getHeight() * bitmapItem.m_mmh;
                        }
                        bitmapItem.m_bitmap = bitmap;
                        bitmapItem.renderContent();

                        bitmapItem.updateView();
                        mPageView.addChildItemView(bitmapItem);
                        // Stage only after the item is on the page, so the staged state includes
                        // it.
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    String scanResult = ScanUtils.getScanResult(resultCode, data);
                    if (scanResult != null && !scanResult.isEmpty()) {
                        int cursorpos = etText.getSelectionStart();
                        Editable editText = etText.getEditableText();
                        // No cursor (-1) or a cursor at the end both append; otherwise the scan
                        // text goes in at the cursor.
                        if (cursorpos < 0 || cursorpos >= editText.length())
                            editText.append(scanResult);
                        else
                            editText.insert(cursorpos, scanResult);
                    }
                }
                break;
            case 4:
                // Request 4 returns a logo path read from the app's assets.
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("Extra_LogoPath");
                    Bitmap bitmap = LogoManager.getImageFromAssetsFile(this, path);
                    if (bitmap != null) {
                        int maxWidth = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi);
                        int maxHeight = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi);
                        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                            bitmap = ImageUtils.scaleImageIfWidthOrHeightOutOfRange(bitmap, maxWidth, maxHeight);
                        }
                    }

                    // Logos are placed at their pixel size with no half-page cap, unlike picked
                    // images.
                    if (bitmap != null) {
                        DSItemBitmap bitmapItem = new DSItemBitmap(this);
                        bitmapItem.m_dpi = mPageView.m_dpi;
                        bitmapItem.m_scale = mPageView.m_scale;
                        bitmapItem.m_mmx = 0;
                        bitmapItem.m_mmy = 0;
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
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // After the permission reply, scanning starts only if camera permission is now held;
            // its result comes back as request 3.
            case 2: {
                if(ScanUtils.hasCameraPermission(this)){
                    ScanUtils.startScan(this,3);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the return button's click handler, so both exits behave the same.
            llReturn.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Places a new item 1 mm from the left, 1 mm below the lowest existing item when at least 4 mm
     * of page remains below it; otherwise at (1, 1) mm.
     */
    private PointF suitableNewItemPosition() {
        DSUtils.DSMathUtils.QRectF itemBounds = DSUtils.getItemViewsBoundingRect(DSUtils.getPageViewAllChildItemViews(mPageView));
        if(itemBounds.bottom() + 4 <= mPageView.m_mmh) {
            return new PointF(1f, (float)itemBounds.bottom() + 1f);
        } else {
            return new PointF(1f, 1f);
        }
    }
}
