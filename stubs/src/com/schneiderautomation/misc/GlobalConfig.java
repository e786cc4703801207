package com.schneiderautomation.misc;

import java.applet.Applet;

/**
 * Replacement for the comm library's global settings.
 */
public class GlobalConfig {

    private static Applet s_applet;
    private static String s_ftpRoot = "";
    private static String s_language;

    public static void setApplet(Applet applet) {
        s_applet = applet;
    }

    public static void setFtpRoot(String ftpRoot) {
        s_ftpRoot = ftpRoot == null ? "" : ftpRoot;
    }

    public static String getFtpRoot() {
        return s_ftpRoot;
    }

    public static void setLanguage(String language) {
        s_language = language;
    }

    public static String getLanguage() {
        return s_language;
    }
}
