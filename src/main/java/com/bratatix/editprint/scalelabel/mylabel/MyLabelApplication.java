package com.bratatix.editprint.scalelabel.mylabel;

import android.app.Application;

import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;

/**
 * Gives TemplateManager the app's files folder, which its callers without a Context need.
 */
public class MyLabelApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TemplateManager.m_rootDirectory = getFilesDir();
    }
}
