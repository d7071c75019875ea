/*
 * Lets a subclass receive RSSI readings from a plugin PCC. register hands one shared receiver to
 * any PCC that is an AntPlusCommonPcc, and each reading then arrives through onRssi. Any other PCC
 * gets only a log line. Subclasses supply the log tag and the handling of each reading.
 */
package ant.device;

import app.log.LogHelper;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.util.EnumSet;

/**
 * Subscribes to the readings every PCC offers, for now its RSSI.
 */
abstract class PacketCallback {

    private final AntPlusCommonPcc.IRssiReceiver rssiReceiver = new AntPlusCommonPcc.IRssiReceiver() {
        @Override
        public void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi) {
            // The timestamp and event flags are dropped; only the RSSI value is passed on.
            onRssi(rssi);
        }
    };

    void register(AntPluginPcc pcc) {
        if (pcc instanceof AntPlusCommonPcc) {
            // The returned flag is only logged; nothing is retried when it is false.
            boolean subscribed = ((AntPlusCommonPcc) pcc).I(rssiReceiver);
            LogHelper.verbose2(getLogTag(), ">> PCC subscribeRssiEvent", subscribed);
        } else {
            LogHelper.verbose2(getLogTag(), "register no RSSI for", pcc);
        }
    }

    protected abstract String getLogTag();

    protected abstract void onRssi(int rssi);
}
