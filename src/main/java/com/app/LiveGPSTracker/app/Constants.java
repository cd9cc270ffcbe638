package com.app.LiveGPSTracker.app;

public class Constants {

    /**
     * Version names, newest first. Each has its change log in the string "ver_" + name with "_" for ".".
     */
    public static String[] versions = {"3.9.1"};
}
