/*
 * Runs runtime-permission requests one at a time from static state. initHandlers builds a fixed
 * list of four handlers once, queues those whose canRequest is true, and starts the first.
 * runNextPending moves the head of the queue into currentHandler and asks it to request, and
 * dispatchResult forwards a result to that handler.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.List;

abstract class PermissionDispatcher {

    private static List pendingQueue;

    private static List handlers;

    private static PermissionRequest currentHandler;

    static void dispatchResult(String[] permissions, int[] grantResults) {
        // Forwarding a result does not advance the queue; that takes a separate runNextPending
        // call.
        if(currentHandler == null) {
            return;
        }
        currentHandler.onRequestPermissionsResult(permissions, grantResults);
    }

    static void runNextPending() {
        if(pendingQueue == null) {
            return;
        }
        if(pendingQueue.isEmpty()) {
            // Setting the queue to null, not just leaving it empty, is what lets a later
            // initHandlers build a new queue.
            pendingQueue = null;
            return;
        }
        currentHandler = (PermissionRequest) pendingQueue.get(0);
        pendingQueue.remove(0);
        currentHandler.requestPermissions();
    }

    static void initHandlers() {
        if(handlers == null) {
            handlers = new ArrayList();
            handlers.add(new LocationPermissionHandler());
            handlers.add(new ActivityRecognitionPermission());
            handlers.add(new BluetoothPermission());
            handlers.add(new NotificationPermissionHelper());
        }
        if(pendingQueue == null) {
            List queue = new ArrayList();
            for(PermissionRequest handler : (List<PermissionRequest>) handlers) {
                if(handler.canRequest()) {
                    queue.add(handler);
                }
            }
            if(queue.isEmpty() == false) {
                pendingQueue = queue;
                runNextPending();
            }
        }
    }
}
