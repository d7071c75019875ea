/*
 * Keeps a bug report string in the default shared preferences across launches. Later,
 * reportPendingCrash reads it back, clears it and posts a dialog that shows it on the meter
 * activity.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;

/*package*/ abstract class CrashReporter {
    private static String getStoredReport() {
        String bugReport; SharedPreferences prefs = AppUtils.getDefaultPreferences();
        // Returns null when preferences are unavailable or no report is stored.
        if (prefs != null) { bugReport = prefs.getString("kUserDefaultsBugReportKey", null); }
        else { bugReport = null; }
        return bugReport; }

    static void setStoredReport(String value) {
        SharedPreferences prefs = AppUtils.getDefaultPreferences();
        if (prefs != null) {
            // Only reports that have text are logged. Storing null removes the key.
            if (AppUtils.hasText(value)) { ApplicationLog.logFormatted("BugReport.reportBug", "%s", value); }
            SharedPreferences.Editor prefEdit = prefs.edit();
            // commit writes synchronously before returning.
            prefEdit.putString("kUserDefaultsBugReportKey", value); prefEdit.commit(); } }

    static void reportPendingCrash() {
        final String bugReport = getStoredReport();
        if (AppUtils.isBlank(bugReport)) { return; }
        // The report is cleared before the dialog is posted, so it is offered at most once even if
        // the dialog never appears.
        setStoredReport(null);
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void runOn(MeterActivity basedAt) {
                // The stored report text is appended after the fixed message.
                String formatted = AppUtils.format("%s crashed during your previous use of the application.  Would you please write support@vendor.example and let us know what steps or actions you recently took with the application just prior to the crash? We hope to be able to reproduce the crash ourselves and fix the bug. Please also visit the Register page, register if you haven't already done so, and send us a Support Upload. Thank you very much. We truly appreciate your business.\n\nVendor Support\n\n%s",
                        AppUtils.getAppName(), bugReport);
                FadingAlertDialog dialog = new FadingAlertDialog(basedAt); dialog.setTitle("Report Bug to Vendor Support"); dialog.setMessage(formatted);
                dialog.setPositiveButton(AppUtils.localize("OK"));
                dialog.show(); } }); } }
