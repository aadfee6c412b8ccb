package com.bratatix.editprint.scalelabel.mylabel.Settings;

import com.bratatix.editprint.scalelabel.mylabel.BuildConfig;

/**
 * The build's fixed configuration: the ScaleLabel-300dpi flavour prints at 300 dpi.
 */
public class AppConfigs {
    public static double m_dpi = BuildConfig.FLAVOR.endsWith("203dpi") ? 203 : 300;
}
