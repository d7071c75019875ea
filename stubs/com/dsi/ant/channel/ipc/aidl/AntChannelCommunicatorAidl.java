/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel.ipc.aidl;

/** AIDL communicator of one ANT channel; its name tags the adapter provider's log. */
public class AntChannelCommunicatorAidl {
}
