/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Receives the messages of one ANT channel. */
public interface IAntChannelEventHandler {

    void onReceiveMessage(MessageFromAntType type, AntMessageParcel message);

    void onChannelDeath();
}
