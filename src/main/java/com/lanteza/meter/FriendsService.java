/*
 * Starts a run-data compaction task once the app reports it has become stable, using the
 * compaction action last stored through setState. setState must be called before the stable
 * notification for anything to start. init subscribes the listener and shutdown removes it. When
 * the task finishes, its callback sets the stored action back to None, so a later stable
 * notification starts nothing until setState is called again.
 */
package com.lanteza.meter;

abstract class FriendsService {
    private static NotificationListener stableObserver;
    private static CompactAction state = CompactAction.None;
    private static RunCompactTask session;
    private static boolean pendingFlag;

    static void init(){
        Logger.logDebug("Friends init");
        stableObserver = new NotificationListener() {
            @Override
            public void onNotification(String name, Object param) {
                switch(name) {
                    case "ABApplicationDidBecomeStableNotification":
                        onStable();
                        break;
                }
            }
        };
        EventHub.subscribe("ABApplicationDidBecomeStableNotification", stableObserver);
    }

    static void shutdown(){
        if (stableObserver != null){
            EventHub.unsubscribeAll(stableObserver);
            stableObserver = null;
        }
    }

    static void onStable(){
        refresh();
    }

    private static void refresh() {
        startSession();
    }

    static void setState(CompactAction compactAction){
        state = compactAction;
    }

    private static void startSession(){
        // Both conditions must hold: maintenance must want a compaction, and an action other than
        // None must be pending.
        if (RunDataMaintenance.shouldCompact() && state != CompactAction.None){
            session = new RunCompactTask(state);
            session.setShowProgress(true);
            session.setTitleOverride(true);
            session.setCompactFlag(pendingFlag);
            session.setCallback(new RunCompactTask.CompactCallback(){
                @Override
                void onFinished() {
                    // Resetting here makes each setState value drive at most one finished task.
                    state = CompactAction.None;
                }
            });
            session.start();
        }
    }
}
