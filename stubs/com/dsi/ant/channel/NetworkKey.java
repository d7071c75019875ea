/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

/** Key of a private ANT network. */
public class NetworkKey {

    private final byte[] key;

    public NetworkKey(byte[] key) {
        this.key = key.clone();
    }
}
