package com.lanteza.meter;

/**
 * Runs an import that is still waiting once the app has settled: a file opened with the app
 * while no screen was up to take it.
 */
final class ImportManager {

    private ImportManager() {
    }

    static void init() {
        ApplicationLog.logDebug("ImportManager init");
    }

    static void checkPending() {
        final FileImporter.ImportItem item = MeterApplication.getAdHost();
        if (item == null) {
            return;
        }
        MeterApplication.setAdHost(null);
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void runOn(MeterActivity activity) {
                FileImporter.runImport(item, activity);
            }
        });
    }

    static void release() {
        MeterApplication.setAdHost(null);
    }
}
