/*
 * Models the four stages of a link's connection, each tied to a fixed integer code. A static table
 * turns a code read elsewhere back into its constant, and a few predicates test the current stage.
 */
package app.link;

import android.util.SparseArray;

import app.log.LogHelper;

public enum ConnectionState
{
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3);

    public static final ConnectionState[] all = values();

    /**
     * Built once when the enum loads, with codes as keys and constants as values, so fromCode is a
     * table lookup rather than a scan.
     */
    private final static SparseArray byCode;
    static {

        byCode = new SparseArray();
        for(ConnectionState state: all) {
            // Checks for a duplicate code before inserting, since put would silently replace the
            // constant stored earlier under that code.
            if(byCode.indexOfKey(state.code) >= 0) {
                LogHelper.assertFailed("Non unique code " + state.code);
            }
            byCode.put(state.code, state);
        }
    }
    private final int code;

    ConnectionState(int code) {

        this.code = code;
    }

    /**
     * Returns null for a code that has no constant, for example 7.
     */
    public static ConnectionState fromCode(int code) {

        return (ConnectionState)byCode.get(code);
    }

    public int getCode() {

        return code;
    }

    public boolean isConnected() {

        return this == CONNECTED;
    }

    public boolean isDisconnected() {

        return this == DISCONNECTED;
    }

    public boolean isDisconnecting() {

        return this == DISCONNECTING;
    }
}
