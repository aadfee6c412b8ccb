/*
 * Sends a template through the system chooser as plain text, with its name as subject and chooser
 * title and its JSON content, read from either storage through TemplateManager, as the body.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateShare;

import android.app.Activity;
import android.content.Intent;

import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;

public class ShareTemplateUtils {
    /**
     * Hands the template's name and content to the system share sheet.
     */
    public static void shareTemplate(Activity activity, int storage, TemplatePath templatePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, templatePath.m_templateName);
        intent.putExtra(Intent.EXTRA_TEXT, TemplateManager.readTemplateFormContentFromPath(storage, templatePath, activity));
        activity.startActivity(Intent.createChooser(intent, templatePath.m_templateName));
    }
}
