/*
 * Adapts AntChannelDevice to a device described by AntConnectionParams. It rate-limits the
 * device-specific pages, parses each accepted one into a MoxyDataPage and passes it to the
 * subclass.
 */
package ant.plugin;

import ant.moxy.MoxyDataPage;
import ant.service.ChannelRequest;

import app.bike.AntConnectionParams;
import app.log.TagLogger;
import app.time.TimeUtils;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public abstract class AntCustomDevice extends AntChannelDevice{

    private static final TagLogger logger = new TagLogger("ANTCustomPccMoxy");

    public AntCustomDevice(AntConnectionParams params, AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver){
        super(deviceStateChangeReceiver,ChannelRequest.fromParams(params),params.getDeviceName());
    }

    private static class TimestampHolder {
        long lastTimestamp = 0;
    }

    private final TimestampHolder timestamps = new TimestampHolder();

    @Override
    protected void onDeviceSpecificPage(byte[] page){
        // Drop pages that arrive within 2 s of the last accepted one.
        synchronized (this.timestamps) {
            // A zero timestamp means no page has been accepted yet, so the first page always
            // passes. With one accepted at t, pages at t+1500 ms are dropped and one at t+2100 ms
            // passes. The time is stored before parsing, so a page that fails to parse still
            // blocks the next 2 s.
            if (this.timestamps.lastTimestamp != 0 && TimeUtils.elapsedSince(timestamps.lastTimestamp) <= 2000L) {
                return;
            }
            this.timestamps.lastTimestamp = TimeUtils.now();
        }
        MoxyDataPage customDataPage = MoxyDataPage.parse(page);
        if (customDataPage == null){
            AntCustomDevice.logger.error("onANTDataPageDeviceSpecific create FAILED");
            return;
        }
        onDeviceSpecificData(customDataPage);
    }

    protected abstract void onDeviceSpecificData(MoxyDataPage page);


}
