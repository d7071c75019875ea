package blob;

import app.log2.TaskPoller;

/**
 * Receives a long transfer whose parts are each a small blob of their own, handed on as they
 * arrive in sequence. A part out of sequence, or 30 s without a part, ends the transfer.
 */
public abstract class BlobTransfer {

    private static final int TIMEOUT_POLLS = 30;

    private int nextSeq;

    private final TaskPoller watchdog = TaskPoller.create(1000, "BlobTransfer", new Runnable() {
        @Override
        public void run() {
            if (watchdog.getPollCount() >= TIMEOUT_POLLS) {
                watchdog.stopPolling();
                onTimeout();
            }
        }
    });

    protected abstract String getLogTag();

    protected abstract void onSmallBlob(Blob blob);

    protected abstract void onTimeout();

    protected abstract void onOutOfSequence(Packet part, int expectedSeq);

    public synchronized void onSamplesPacket(Packet part) {
        Integer seq = part.getSeq();
        if (seq != null && seq != (nextSeq & 0x7F)) {
            watchdog.stopPolling();
            onOutOfSequence(part, nextSeq & 0x7F);
            return;
        }
        nextSeq++;
        watchdog.resetPollCount();
        watchdog.startPolling();
        onSmallBlob(new Blob(0, part.getData()));
        if (part.isLast()) {
            watchdog.stopPolling();
        }
    }
}
