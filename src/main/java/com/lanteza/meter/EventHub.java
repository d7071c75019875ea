/*
 * Publish and subscribe by topic name, built on java.util.Observable. Each topic name gets a Topic
 * observable on its first subscribe. Each listener gets one WeakListener wrapper, shared by every
 * topic it joins. publish marks the topic changed and notifies its wrappers, which forward the
 * topic name and argument to the listener. init must run before any other method, since both maps
 * start out null.
 */
package com.lanteza.meter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

abstract class EventHub {

    private static Map topics; // Map<String, Topic>  
    /**
     * Keyed weakly by the listener. The value reaches the listener only through a WeakReference,
     * so it does not pin its own key.
     */
    private static WeakHashMap listeners; // WeakHashMap<NotificationListener, WeakListener>

    static void subscribe(String topic, NotificationListener listener) {
        Topic topicObj = (Topic) topics.get(topic);
        if (topicObj == null) {
            topicObj = new Topic(topic);
            topics.put(topic, topicObj);
        }
        WeakListener weakListener = (WeakListener) listeners.get(listener);
        if (weakListener == null) {
            weakListener = new WeakListener(listener);
            listeners.put(listener, weakListener);
        }
        // Observable ignores an observer that is already present, so subscribing twice to the same
        // topic still gives one notification per publish.
        topicObj.addObserver(weakListener);
    }

    static void init() {
        topics = new HashMap();
        listeners = new WeakHashMap();
    }

    static void publish(String topic) {
        publish(topic, null);
    }

    /**
     * Publishing a topic that nobody has subscribed to does nothing. markChanged is needed because
     * notifyObservers notifies only while the changed flag is set, and it clears that flag
     * afterwards.
     */
    static void publish(String topic, Object arg) {
        Topic topicObj = (Topic) topics.get(topic);
        if (topicObj != null) {
            topicObj.markChanged();
            topicObj.notifyObservers(arg);
        }
    }

    /**
     * Removes the shared wrapper from every topic but keeps its map entry, so a later subscribe
     * reuses the same wrapper.
     */
    static void unsubscribeAll(NotificationListener listener) {
        WeakListener weakListener = (WeakListener) listeners.get(listener);
        if (weakListener != null) {
            Iterator it = topics.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Topic topicObj = (Topic) entry.getValue();
                topicObj.deleteObserver(weakListener);
            }
        }
    }

    static void unsubscribe(String topic, NotificationListener listener) {
        WeakListener weakListener = (WeakListener) listeners.get(listener);
        if (weakListener != null) {
            Topic topicObj = (Topic) topics.get(topic);
            if (topicObj != null) {
                topicObj.deleteObserver(weakListener);
            }
        }
    }

    private static final class Topic extends Observable {

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        void markChanged() {
            setChanged();
        }

        String getName() {
            return name;
        }
    }

    /**
     * Holds the listener weakly so topics never keep it alive. Once it has been collected, the
     * reference is dropped and the wrapper removes itself from every topic on the next update.
     */
    private static final class WeakListener implements Observer {

        private WeakReference listenerRef; // as WeakReference<NotificationListener>

        WeakListener(NotificationListener listener) {
            listenerRef = new WeakReference(listener);
        }

        @Override
        public void update(Observable observable, Object arg) {
            if (observable instanceof Topic) {
                Topic topic = (Topic) observable;
                if (listenerRef != null) {
                    NotificationListener listener = (NotificationListener) listenerRef.get();
                    if (listener != null) {
                        listener.onNotification(topic.getName(), arg);
                    } else {
                        listenerRef = null;
                        Iterator it = topics.values().iterator();
                        while (it.hasNext()) {
                            ((Topic) it.next()).deleteObserver(this);
                        }
                    }
                }
            }
        }
    }
}
