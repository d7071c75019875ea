/*
 * Fragment that forwards each lifecycle callback to listeners held by weak references, and drops
 * collected listeners during each pass. Listeners hear create, start, resume, low-memory and save
 * after super, and hear pause, stop and destroy before super. onCreate subscribes to the locale
 * notification and reads the modal flag. onDestroy unsubscribes, drops the activity reference and
 * cancels any delayed tasks.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * LifecycleFragment forwards fragment lifecycle events to weakly held
 * listeners and tracks its created, active and resumed state.
 *
 * The modal flag is read from the fragment arguments.
 */
public class LifecycleFragment extends Fragment implements NotificationListener {

    /**
     * Holds WeakReference entries, so adding a listener doesn't keep it alive and the caller must
     * keep a strong reference. Duplicates aren't filtered, so the same listener added twice gets
     * each event twice.
     */
    private final ArrayList listeners = new ArrayList<>();

    void addListener(LifecycleListener listener) {
        listeners.add(new WeakReference(listener)); }

    private WeakReference activityRef;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityRef = new WeakReference(activity); }

    Context getActivityContext() {
        // Null before attach, after onDestroy, or once the activity has been collected.
        return activityRef == null ? null : (Context)activityRef.get(); }

    private boolean active;

    boolean isActive() { return active; }

    private boolean resumed;

    boolean isRunning() { return resumed; }

    private boolean paused;

    private boolean modal;

    boolean isModal() { return modal; }

    private boolean created;

    private boolean started;

    private AsyncRunner pendingTask;

    void startTask(double delayTime, AsyncRunner.DoneCallback callback) {
        // One runner is created lazily and shared by all tasks, so onDestroy can cancel them
        // together.
        if(pendingTask == null) pendingTask = new AsyncRunner();
        pendingTask.postAfterWith(delayTime, null, callback); }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        created = true;
        active = true;
        // Missing arguments become an empty Bundle, so modal is false.
        modal = new ModalArguments(getArguments()).isModal();
        NotificationCenter.subscribe("LanguageLocaleChangedNotification", this);
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            // i-- after a removal keeps the next entry from being skipped. With [collected A, B],
            // A is removed, i goes back to 0, and B is notified.
            if (listener == null) listeners.remove(i--);
            else listener.onCreated(state); } }

    @Override
    public void onStart() {
        super.onStart();
        updateCreatedState();
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onStarted(); } }

    void updateCreatedState() {
        // Traced: the first start sets started and keeps created true, and the second start clears
        // created.
        if (started) created = false;
        if (created) started = true; }

    void onFirstStart() { }

    @Override
    public void onResume() {
        super.onResume();
        markResumed();
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onResumed(); } }

    void markResumed() {
        // The active flag is cleared on the second and later resumes.
        resumed = true;
        // paused here only records that a first resume happened. markPaused never sets it.
        if (paused) active = false;
        if (active) paused = true; }

    void onFirstResume() { }

    private void onLocaleChanged() { }

    @Override
    public void onNotification(String notification, Object parg) {
        // Only the locale notification is handled. Any other name is ignored.
        switch (notification) {
            case "LanguageLocaleChangedNotification": {
                onLocaleChanged();
                break; } } }

    @Override
    public void onPause() {
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onPaused(); }
        // resumed is cleared after listeners have heard the pause.
        markPaused();
        super.onPause(); }

    void markPaused() {
        resumed = false; }

    @Override
    public void onStop() {
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onStopped(); }
        // This hook runs on every stop, before super.onStop.
        onPreDestroy();
        super.onStop(); }

    void onPreDestroy() { }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onLowMemory(); } }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onSavingState(state); } }

    @Override
    public void onDestroy() {
        for (int i = 0; i < listeners.size(); i++) {
            LifecycleListener listener = (LifecycleListener)
                    ((WeakReference)listeners.get(i)).get();
            if (listener == null) listeners.remove(i--);
            else listener.onDestroyed(); }
        activityRef = null;
        NotificationCenter.unsubscribeAll(this);
        if (pendingTask != null) {
            pendingTask.cancelAll();
            pendingTask = null; }
        super.onDestroy(); }

    interface LifecycleListener {
        void onCreated(Bundle state); void onStarted(); void onResumed(); void onPaused(); void onStopped(); void onSavingState(Bundle state);
        void onLowMemory(); void onDestroyed(); }

    /**
     * Wraps an argument Bundle and never holds null. arguments, bundle, args and every accessor
     * all refer to the same object, so setModal is visible through each of them. key returns the
     * name unchanged.
     */
    static class ModalArguments {

        final Bundle arguments;
        /** The same Bundle under the names that subclasses read it by. */
        final Bundle bundle;
        final Bundle args;

        /*package*/ ModalArguments(Bundle source) {
            arguments = source == null ? new Bundle() : source;
            bundle = args = arguments; }

        /*package*/ ModalArguments() {
            arguments = new Bundle();
            bundle = args = arguments; }

        String key(String value) { return value; }

        String keyFor(String value) { return key(value); }

        /**
         * A missing key reads as false.
         */
        boolean isModal() { return arguments.getBoolean(key("modal")); }

        void setModal(boolean value) {
            arguments.putBoolean(key("modal"), value); }

        /*package*/ Bundle getArguments() {
            return arguments; }

        Bundle build() { return arguments; }

        Bundle toBundle() { return arguments; } } }
