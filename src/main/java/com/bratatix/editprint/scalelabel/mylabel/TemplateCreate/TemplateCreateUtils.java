/*
 * Checks template names, picks the next free numbered name and lists the local categories, reading
 * templates through TemplateManager. Validation reports its first failure in a snackbar and
 * returns false.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateCreate;

import android.app.Activity;
import android.content.Context;

import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.Utils.SnackBarUtils;

import java.util.List;

public class TemplateCreateUtils {
    /**
     * A name is a file name: not empty, no path separator, no character a file system refuses.
     */
    public static boolean ValidateTemplateName(Activity activity, String name) {
        if (name == null || name.trim().isEmpty()) {
            SnackBarUtils.showMessage(activity, "The template name is empty.");
            return false;
        }
        for (char c : name.toCharArray()) {
            // Any character below a space, such as a tab or a newline, is refused along with the
            // listed separators. Leading and trailing spaces stay in the name; they only count as
            // empty in the check above.
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0) {
                SnackBarUtils.showMessage(activity, "The template name must not contain \\ / : * ? \" < > |");
                return false;
            }
        }
        return true;
    }

    public static String GetTemplateNamePrefix(Context context) {
        // Returns the same "Template" whatever the context.
        return "Template";
    }

    /**
     * The prefix with the first number from 1 that no template in the folder has yet.
     */
    public static String GenerateValidTemplateName(int storage, String source, String user, String device, String category, String prefix) {
        List<TemplatePath> paths = TemplateManager.getTemplatePathList(storage, source, user, device, category, null);
        for (int number = 1; ; number++) {
            boolean used = false;
            // The match is exact and case-sensitive. With Template1 and Template2 present the
            // result is Template3; with only Template2 present it is Template1.
            for (TemplatePath path : paths) used |= path.m_templateName.equals(prefix + number);
            if (!used) return prefix + number;
        }
    }

    /**
     * The local categories, for the save dialog.
     */
    public static List<String> GetTemplateCategoryList(Context context) {
        // The local fragment's static storage, source, user and device select the folder; category
        // and name are left null.
        return TemplateManager.getTemplateCategoryList(LocalTemplatesFragment.templateStorage, new TemplatePath(
                LocalTemplatesFragment.templateSource, LocalTemplatesFragment.templateUser, LocalTemplatesFragment.templateDevice, null, null), context);
    }
}
