/*
 * Sends commands one at a time on a single background worker thread, waiting for each to be
 * confirmed and then retrying, blocking or dropping it. Callers add commands with enqueue to a
 * high or low priority list and report responses with confirmCmd. The worker takes the next
 * command from nextCommand, calls its getStatus to learn the send outcome, and where the outcome
 * calls for it polls until confirmCmd records an answer or the command's timeout passes. The two
 * lists, the current command, the set of blocked keys and the stop flag live in one QueueState
 * that is locked on every access. The worker sleeps up to one second between polls, is woken early
 * by the interrupts that enqueue, confirmCmd and stop send, and sends nothing until start has been
 * called.
 */
package app.collections;

import app.log.LogHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.time.TimeUtils;

public final class CommandQueue {
    /**
     * Outcome returned by Cmd.getStatus for one attempt: SENT_OK waits for a confirmation,
     * SEND_OK_BUT_REPEAT waits and then keeps the command queued, SEND_FAIL blocks the key and
     * drops the command once attempts run out, SEND_FAIL_DONE blocks the key and drops it at once,
     * and SENT_OK_DONE drops it without waiting.
     */
    public static enum SendStatus {
        SENT_OK, SEND_FAIL, SEND_OK_BUT_REPEAT, SEND_FAIL_DONE, SENT_OK_DONE
    }

    /**
     * A queued command. key and subKey must be non-null because matches, isDuplicateOf and
     * toString call methods on them, while dedupKey and extraKey may be null; the worker reads
     * timeoutMs and maxAttempts directly.
     */
    public static abstract class Cmd {
        /**
         * Null while no answer has arrived; set to true or false by confirmCmd through confirm,
         * and cleared again by reset before a retry.
         */
        private Boolean confirmed;
        private Object confirmData;
        /**
         * Counts every attempt over the command's life; reset does not clear it, so maxAttempts
         * bounds the total.
         */
        private int attemptCount;

        private final Object key;
        private final Object subKey;
        private final Object dedupKey;
        private final Object extraKey;
        private final int timeoutMs;
        private final int maxAttempts;

        protected Cmd(Object key, Object subKey, Object dedupKey, Object extraKey, int timeoutMs, int maxAttempts) {
            this.key = key;
            this.subKey = subKey;
            this.dedupKey = dedupKey;
            this.extraKey = extraKey;
            this.timeoutMs = timeoutMs;
            this.maxAttempts = maxAttempts;
        }

        private synchronized Boolean getConfirmed() {
            return confirmed;
        }

        private synchronized void reset() {
            confirmed = null;
            confirmData = null;
        }

        private synchronized void confirm(boolean success, Object data) {
            this.confirmed = success;
            this.confirmData = data;
        }

        /**
         * Called once per worker pass, so the first attempt returns 1.
         */
        public synchronized int nextAttempt() {
            attemptCount++;
            return attemptCount;
        }

        protected void onSent(Object data) {
        }

        protected void onGiveUp() {
        }

        /**
         * Used by containsPending; compares key and subKey only, ignoring dedupKey and extraKey.
         */
        public boolean matches(Object key, Object subKey) {
            return this.key.equals(key) && this.subKey.equals(subKey);
        }

        /**
         * Two commands are duplicates when they are the same instance, or share key and subKey and
         * have equal dedupKeys, two null dedupKeys counting as equal. enqueue only calls this when
         * the new command has a non-null dedupKey.
         */
        public boolean isDuplicateOf(Cmd that) {
            if (that == null) {
                return false;
            } else if (this.equals(that)) {
                return true;
            } else if (!this.key.equals(that.key)) {
                return false;
            } else if (!this.subKey.equals(that.subKey)) {
                return false;
            } else if (this.dedupKey != null ? !this.dedupKey.equals(that.dedupKey) : that.dedupKey != null) {
                return false;
            } else {
                return true;
            }
        }

        public abstract SendStatus getStatus();

        /**
         * Identity equality is fixed, so List.remove in the worker removes the exact instance, and
         * duplicates are found only through isDuplicateOf.
         */
        @Override
        public final boolean equals(Object that) {
            return super.equals(that);
        }

        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return key.toString() + ":" + subKey.toString();
        }
    }

    /**
     * All mutable queue state, guarded by locking this object; current is the command last
     * returned by nextCommand and stays set until nextCommand runs again.
     */
    private static class QueueState {
        Cmd current;
        final List highQueue = new ArrayList();
        final List lowQueue = new ArrayList();
        /**
         * Keys of commands whose last attempt failed; nextCommand skips commands with these keys
         * until no unblocked command is left.
         */
        final Set blockedKeys = new HashSet();
        boolean stopped = false;
    }

    private final QueueState state = new QueueState();

    private final String name;

    private final Thread worker = new Thread() {
        // Sleeps one second unless an interrupt is pending, so an interrupt sent while the worker
        // is busy makes the next idle return at once; the reason argument is not used.
        private void idle(String reason) {
            try {
                // Thread.interrupted clears the flag, so one pending interrupt is consumed here.
                if (Thread.interrupted()) {
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (true) {

                if (isStopped()) {
                    return;
                }

                Cmd cmd = nextCommand();

                if (cmd == null) {
                    idle("nothing to do");
                    continue;
                }

                long startMs = TimeUtils.nowMs();

                // The returned status is taken as the result of sending the command on this pass.
                SendStatus cmdSendStatus = cmd.getStatus();

                int attemptNum = cmd.nextAttempt();

                // With maxAttempts 3, attempts 1 and 2 can retry and attempt 3 is the last.
                boolean canRetry = attemptNum < cmd.maxAttempts;

                switch (cmdSendStatus) {
                case SENT_OK:
                case SEND_OK_BUT_REPEAT: {
                    boolean isSentOK = cmdSendStatus == SendStatus.SENT_OK;
                    LogHelper.verbose3(name, ">>", cmd, attemptNum);

                    // Polls, sleeping through idle, until confirmCmd sets a value or timeoutMs has
                    // passed since startMs; the interrupt from confirmCmd ends the sleep early.
                    while (cmd.getConfirmed() == null) {
                        if (TimeUtils.isTimedOut(startMs, cmd.timeoutMs)) {
                            break;
                        } else {
                            idle("WAIT_RSP");
                        }
                    }

                    String rOM = TimeUtils.elapsedMs(startMs) + "ms";
                    Boolean confirmed = cmd.getConfirmed();

                    // SEND_OK_BUT_REPEAT clears the answer and leaves the command queued without
                    // blocking its key or checking canRetry, whatever the confirmation was.
                    if (!isSentOK) {
                        LogHelper.warn4(name, "<< SEND_OK_BUT_REPEAT", cmd, rOM, "TRY_AGAIN");
                        cmd.reset();
                    } else if (confirmed != null && confirmed) {
                        LogHelper.verbose3(name, "<<", cmd, rOM);
                        cmd.onSent(cmd.confirmData);

                        synchronized (state) {
                            state.highQueue.remove(cmd);
                            state.lowQueue.remove(cmd);
                        }
                    } else {
                        if (confirmed != null) {
                            LogHelper.warn4(name, "<< RSP_FAIL", cmd, rOM, canRetry ? "TRY_AGAIN" : "NO_MORE_ATTEMPTS");
                        } else {
                            LogHelper.warn4(name, "<< TIMEOUT", cmd, rOM, canRetry ? "TRY_AGAIN" : "NO_MORE_ATTEMPTS");
                        }

                        synchronized (state) {
                            // Blocking the key lets commands with other keys, lower priority ones
                            // included, go before this one is tried again. Example: high holds A
                            // and low holds B; A times out, so B is sent next, and A is retried
                            // once B is gone.
                            state.blockedKeys.add(cmd.key);

                            if (canRetry) {
                                cmd.reset();
                            } else {
                                cmd.onGiveUp();
                                state.highQueue.remove(cmd);
                                state.lowQueue.remove(cmd);
                            }
                        }
                    }
                    break;
                }
                // No confirmation was awaited, so nothing needs resetting; the command stays
                // queued for another attempt unless its attempts are used up.
                case SEND_FAIL: {
                    LogHelper.warn3(name, ">> SEND_FAIL", cmd, canRetry ? "TRY_AGAIN" : "NO_MORE_ATTEMPTS");

                    // Note failure
                    synchronized (state) {
                        state.blockedKeys.add(cmd.key);
                        if (!canRetry) {
                            state.highQueue.remove(cmd);
                            state.lowQueue.remove(cmd);
                        }
                    }

                    break;
                }
                // Dropped after a single failure whatever the attempt count, while its key is
                // still blocked for any other command sharing it.
                case SEND_FAIL_DONE: {
                    LogHelper.warn2(name, ">> SEND_FAIL_DONE", cmd);

                    synchronized (state) {
                        state.blockedKeys.add(cmd.key);
                        state.highQueue.remove(cmd);
                        state.lowQueue.remove(cmd);
                    }

                    break;
                }
                // Complete on sending; no confirmation is awaited and the key is not blocked.
                case SENT_OK_DONE: {
                    LogHelper.verbose4(name, ">>", cmd, attemptNum, "done");

                    synchronized (state) {
                        state.highQueue.remove(cmd);
                        state.lowQueue.remove(cmd);
                    }

                    break;
                }
                }
            }
        }
    };

    public CommandQueue(String cQName) {
        this.name = "CmdQueue-" + cQName;
    }

    /**
     * Return the next command to send or NULL if nothing to send.
     */
    private Cmd nextCommand() {
        synchronized (state) {
            // The high list is scanned first and the low list only when the high list is empty or
            // every high command's key is blocked; within a list the earliest unblocked command
            // wins.
            if (state.highQueue.isEmpty()) {
                if (state.lowQueue.isEmpty()) {
                    state.current = null;
                    return null;
                }
            } else {
                for (Iterator iter = state.highQueue.iterator(); iter.hasNext();) {
                    Cmd cmd = (Cmd) iter.next();
                    if (!state.blockedKeys.contains(cmd.key)) {
                        state.current = cmd;
                        return state.current;
                    }
                }
            }
            
            for (Iterator iter = state.lowQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (!state.blockedKeys.contains(cmd.key)) {
                    state.current = cmd;
                    return state.current;
                }
            }
            
            // Every queued command is blocked, so the blocks are lifted and the search repeats; at
            // least one list is non-empty here, so the second pass returns a command.
            state.blockedKeys.clear();
            state.current = nextCommand(); // RECURSIVE CALL
            return state.current;
        }
    }

    private boolean isStopped() {
        synchronized (state) {
            return state.stopped;
        }
    }

    public void enqueue(boolean highPrio, Cmd newCmd) {
        synchronized (state) {
            List queue = highPrio ? state.highQueue : state.lowQueue;

            int willReplaceIndex = -1;

            // Without a dedupKey the command is always appended. With one, only the first
            // duplicate in the chosen list is replaced, and the other list is not checked.
            if (newCmd.dedupKey != null) {
                for (int index = 0, size = queue.size(); index < size; index++) {
                    Cmd cmd = (Cmd) queue.get(index);
                    if (cmd.isDuplicateOf(newCmd)) {
                        willReplaceIndex = index;
                        queue.remove(index);
                        break;
                    }
                }
            }

            // The new command takes the old one's index, so it keeps that place in line; the
            // replaced instance gets no onGiveUp call.
            if (willReplaceIndex >= 0) {
                queue.add(willReplaceIndex, newCmd);
                LogHelper.verbose5(name, "add", newCmd, queue.size(), "replace", willReplaceIndex);
            } else {
                queue.add(newCmd);
                LogHelper.verbose3(name, "add", newCmd, queue.size());
            }
        }

        // Wakes the worker if it is idling, so the new command is picked up without waiting out
        // the one-second sleep.
        worker.interrupt();
    }

    /**
     * Removes every queued command with this key from both lists and returns how many went; the
     * worker is not interrupted.
     */
    public int removeByKey(Object key) {
        int count = 0;

        synchronized (state) {
            for (Iterator iter = state.highQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.key.equals(key)) {
                    iter.remove();
                    count++;
                }
            }

            for (Iterator iter = state.lowQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.key.equals(key)) {
                    iter.remove();
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The subKey argument is matched against each command's extraKey, not its subKey; commands
     * with a null extraKey never match.
     */
    public int removeByKeyAndSubKey(Object key, Object subKey) {
        int count = 0;

        synchronized (state) {
            for (Iterator iter = state.highQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.extraKey != null && cmd.key.equals(key) && cmd.extraKey.equals(subKey)) {
                    iter.remove();
                    count++;
                }
            }

            for (Iterator iter = state.lowQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.extraKey != null && cmd.key.equals(key) && cmd.extraKey.equals(subKey)) {
                    iter.remove();
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Same matching as removeByKeyAndSubKey, key plus extraKey, whereas containsPending compares
     * subKey.
     */
    public boolean hasCommand(Object key, Object subKey) {
        synchronized (state) {
            for (Iterator iter = state.highQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.extraKey != null && cmd.key.equals(key) && cmd.extraKey.equals(subKey)) {
                    return true;
                }
            }

            for (Iterator iter = state.lowQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.extraKey != null && cmd.key.equals(key) && cmd.extraKey.equals(subKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true if an command matching the key and subKey exists
     * 
     * @return true if an command matching the key and subKey exists
     */
    public boolean containsPending(Object key, Object subKey) {
        synchronized (state) {
            // The current command is checked too, since current can still refer to a command
            // already removed from the lists.
            if (state.current != null && state.current.matches(key, subKey)) {
                return true;
            }

            for (Iterator iter = state.highQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.matches(key, subKey)) {
                    return true;
                }
            }

            for (Iterator iter = state.lowQueue.iterator(); iter.hasNext();) {
                Cmd cmd = (Cmd) iter.next();
                if (cmd.matches(key, subKey)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Confirm the current Cmd.
     * 
     * @param key
     *            The typed key
     * @param subKey
     *            The sub key
     * @param confirmed
     *            Was the confirmation positive/negative?
     * @param data
     *            Optional data from the response confirmation
     */
    public Cmd confirmCmd(Object key, Object subKey, boolean confirmed, Object data) {
        Cmd cmd = null;

        synchronized (state) {
            // Only the command nextCommand last picked can be confirmed, and only when both key
            // and subKey match; anything else is logged and null is returned.
            if (state.current != null && state.current.key.equals(key)) {
                if (state.current.subKey.equals(subKey)) {
                    cmd = state.current;
                    cmd.confirm(confirmed, data);
                }
            }
            if (cmd == null) {
                LogHelper.error4(name, "confirmCmd unexpected " + key, subKey, "expecting", state.current);
            }
        }

        // Interrupted even when nothing matched, which at most cuts one idle sleep short.
        worker.interrupt();

        return cmd;
    }

    public void start() {
        LogHelper.info(name, "start");
        // Thread.start throws if called a second time, so call start once; after stop the worker
        // cannot be started again.
        worker.start();
    }

    public void stop() {
        LogHelper.info(name, "stop");

        synchronized (state) {
            // The flag ends the worker at the top of its next loop, so a command it is already
            // waiting on finishes its wait or timeout first; clearing the lists drops pending
            // commands without onGiveUp.
            state.stopped = true;
            state.highQueue.clear();
            state.lowQueue.clear();
        }

        worker.interrupt();
    }

}
