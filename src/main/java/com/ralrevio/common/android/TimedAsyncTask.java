/*
 * Wraps AsyncTask so each run is logged with its queue delay and total time, and counted in
 * process-wide statistics keyed by a parent-name tag. Subclasses implement onBackground and
 * optionally onComplete. They must launch with start or startSerial, which stamp the start time.
 * The final doInBackground registers the task, and whichever of onPostExecute or onCancelled runs
 * afterwards deregisters it with the elapsed time. dumpStats prints the collected table as CSV.
 */
package com.ralrevio.common.android;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Counter;
import app.log.LogHelper;
import app.time.TimeUtils;

/**
 * AsyncTask subclass that logs when it starts, runs and completes, with timings,
 * and keeps statistics per task tag.
 */
public abstract class TimedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = "AsyncTask";

	/**
	 * Shared by every instance: tasks with the same tag add to one TaskStats entry, which worker
	 * and UI threads update at the same time.
	 */
	private static final ConcurrentHashMap<String, TaskStats> sStats = new ConcurrentHashMap<>();
	
	private static final Counter sLogCounter = new Counter(TAG, 20);
	
	private final String mParentTag;
	
	private final String mTaskName;
	
	private final String mTag;
	
	/**
	 * Zero means neither start method ran; the completion callbacks check this before using it for
	 * the elapsed time.
	 */
	private long mStartTimeMs = 0;
	
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onCancelled,
	 * hence volatile.
	 */
	private volatile boolean mRegistered = false;
	
	public TimedAsyncTask(String parentTag, String taskName) {
		mParentTag = parentTag;
		mTaskName = taskName;
		// For example, parent "Feed" and name "Load" give "Feed-Load".
		mTag = parentTag + "-" + taskName;
	}
	
	/**
	 * The tag of this task, made of the parent tag and the task name.
	 */
	protected final String TAG() {
		return mTag;
	}
	
	/**
	 * Perform async work on a non UI thread.
	 */
	protected abstract Result onBackground(Params... params);

	/**
	 * Runs on the UI thread when the task has completed or was cancelled.
	 */
	protected void onComplete(Result result, boolean cancelled) {
		
	}

	//*****************************************************
	// Task stats
	//*****************************************************
	
	public static void registerTask(String tag) {
		TaskStats taskStats = sStats.get(tag);
		if (taskStats == null) {
			taskStats = new TaskStats();
			// Two threads may both miss the get; putIfAbsent lets one entry win and the loser
			// adopts it, so no begin is lost.
			TaskStats existing = sStats.putIfAbsent(tag, taskStats);
			if (existing != null) {
				taskStats = existing;
			}
		}
		taskStats.beginTask();
	}
	
	public static void deregisterTask(String tag, long elapsedMs) {
		TaskStats taskStats = sStats.get(tag);
		if (taskStats != null) {
			taskStats.endTask(elapsedMs);
		} else {
			// Reached when an end arrives for a tag that never began.
			LogHelper.error2(TAG, "deregisterTask no task", tag);
		}
	}
	
	public static void dumpStats(StringBuilder sb) {
		// One CSV row per tag, in the map's iteration order, which has no fixed sort.
		sb.append("Task,Current,Max,Total,AvgMs").append("\n");
		
		for (Map.Entry<String, TaskStats> entry : sStats.entrySet()) {
			final String tag = entry.getKey();
			final TaskStats taskStats = entry.getValue(); 
			sb.append(tag);
			sb.append(",");
			sb.append(taskStats.getCurrent());
			sb.append(",");
			sb.append(taskStats.getMax());
			sb.append(",");
			sb.append(taskStats.getTotal());
			sb.append(",");
			sb.append(taskStats.getAverageMs());
			sb.append("\n");
		}
	}
	
	private static class TaskStats {
		
		int current = 0;
		int max = 0;
		int total = 0;
		long totalMs = 0;
		
		synchronized void beginTask() {
			current++;
			total++;
			if (current > max) {
				max = current;
			}
		}
		
		synchronized void endTask(long elapsedMs) {
			// Keeps current from going negative if ends outnumber begins.
			if (current > 0) {
				current--;
			}
			totalMs += elapsedMs;
		}
		
		synchronized long getAverageMs() {
			if (total == 0) {
				return 0;
			}
			// Divides by every begun task, including ones still running, so the average drops
			// while tasks are in flight; for example, 250ms over 3 tasks gives 83.
			return totalMs / total;
		}
		
		synchronized int getCurrent() {
			return current;
		}
		
		synchronized int getMax() {
			return max;
		}
		
		synchronized int getTotal() {
			return total;
		}
		
	}
	
	//*****************************************************
	// Starting tasks in parallel or serial order
	//*****************************************************
	
	@SafeVarargs
	public final TimedAsyncTask<Params, Progress, Result> start(Params... params) {
		LogHelper.verbose3(mParentTag, ">> AsyncTask", mTaskName, "start");
		mStartTimeMs = TimeUtils.now();
		// Runs on the shared thread pool, so tasks may overlap.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}
	
	@SafeVarargs
	public final TimedAsyncTask<Params, Progress, Result> startSerial(Params... params) {
		LogHelper.verbose3(mParentTag, ">> AsyncTask", mTaskName, "start");
		mStartTimeMs = TimeUtils.now();
		// execute uses AsyncTask's default executor, which runs tasks one at a time in submission
		// order.
		execute(params);
		return this;
	}
	
	//*****************************************************
	// AsyncTask work
	//*****************************************************
	
	@Override
	@SafeVarargs
	protected final Result doInBackground(Params... params) {
		// The elapsed time here is how long the task waited in the queue before starting.
		LogHelper.verbose4(mParentTag, "<< AsyncTask", mTaskName, "onBackground", TimeUtils.elapsedMs(mStartTimeMs) + "ms");
		sLogCounter.increment();
		registerTask(mTag);
		// Set only after registerTask, so onCancelled never ends a stat that was never begun.
		mRegistered = true;
		return onBackground(params);
	}

	/**
	 * Also runs when the task is cancelled before doInBackground started. Then no begin was
	 * counted, so no end is counted either.
	 */
	@Override
	protected final void onCancelled(Result result) { // UI thread
		if (mStartTimeMs == 0) {
			LogHelper.assertFailed("Must be started with start/startSerial");
		}
		
		long elapsedMs = TimeUtils.elapsedMs(mStartTimeMs);
		LogHelper.verbose4(mParentTag, "<< AsyncTask", mTaskName, "onComplete (cancelled) took", elapsedMs + "ms");
		if (mRegistered) {
			deregisterTask(mTag, elapsedMs);
		}
		onComplete(result, true);
	}
	
	@Override
	protected final void onPostExecute(Result result) { // UI thread
		if (mStartTimeMs == 0) {
			LogHelper.assertFailed("Must be started with start/startSerial");
		}
		
		long elapsedMs = TimeUtils.elapsedMs(mStartTimeMs);
		LogHelper.verbose4(mParentTag, "<< AsyncTask", mTaskName, "onComplete took", elapsedMs + "ms");
		// No mRegistered check is needed here, because AsyncTask calls onPostExecute only after
		// doInBackground has returned.
		deregisterTask(mTag, elapsedMs);
		onComplete(result, false);
	}
}
