package com.teamdev.jxbrowser.chromium.internal.linux32;

/**
 * Empty marker interface.
 */
public interface IDEAJARAnalyzerFix {
}
