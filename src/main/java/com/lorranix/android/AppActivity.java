package com.lorranix.android;

/**
 * The app's base activity: every screen of the app extends it.
 */
public class AppActivity extends ActivityCommon {
}
