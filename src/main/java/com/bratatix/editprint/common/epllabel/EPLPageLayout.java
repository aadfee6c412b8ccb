package com.bratatix.editprint.common.epllabel;

/**
 * Label rows and columns on the paper, and the paper and template sizes in mm.
 */
public class EPLPageLayout {
    public int m_labelRowCount = 1;
    public int m_labelColumnCount = 1;
    public double m_paperWidth = 40;
    public double m_paperHeight = 30;
    public double m_templateWidth = 40;
    public double m_templateHeight = 30;

    /**
     * Makes the layout one label of the given size.
     */
    public void initDefaults(double widthMm, double heightMm) {
        m_labelRowCount = 1;
        m_labelColumnCount = 1;
        m_paperWidth = m_templateWidth = widthMm;
        m_paperHeight = m_templateHeight = heightMm;
    }
}
