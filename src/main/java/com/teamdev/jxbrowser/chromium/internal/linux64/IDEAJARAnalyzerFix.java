package com.teamdev.jxbrowser.chromium.internal.linux64;

/**
 * Empty marker interface.
 */
public interface IDEAJARAnalyzerFix {
}
