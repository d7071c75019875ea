package com.lanteza.meter;

/**
 * The splash started for a file to import (a view intent); the splash reads the file from the
 * intent and imports it once the app is up.
 */
public final class SplashImportActivity extends SplashActivity {
}
