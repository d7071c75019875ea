package com.lanteza.meter;

/** Receives the notifications of the topics it subscribed to on EventHub. */
interface NotificationListener {
    void onNotification(String name, Object info);
}
