/*
 * Asks the user to confirm storing a template on the printer as a form. Only on OK does it build
 * the page from the template's JSON and send it.
 */
package com.bratatix.editprint.scalelabel.mylabel.PrinterTemplates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplatePrint.EPLPrintUtils;

public class PrinterTemplatesDownloadUtils {
    /**
     * Asks, naming the form, then stores the template on the printer as that form.
     */
    public static void showDownloadTemplateDialog(final Activity activity, final String templateName, final String templateFormContent) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.printertemplates_download_form, EPLUtils.trimmedEPLFormName(templateName)))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The JSON is parsed only when OK is tapped, so Cancel does no parsing and
                        // no printer work. The title shows the trimmed form name, while
                        // DownloadForm receives the full template name.
                        EPLPrintUtils.DownloadForm(activity, EPLUtils.createPageViewFromJsonString(activity, templateFormContent), templateName);
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
    }
}
