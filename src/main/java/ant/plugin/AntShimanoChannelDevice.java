package ant.plugin;

import ant.datapage.AntDataPage;
import ant.service.ChannelRequest;
import app.bike.AntConnectionParams;
import app.log.LogHelper;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

/**
 * Channel to a Shimano Di2 system; its device-specific pages are parsed into AntDataPages.
 */
public abstract class AntShimanoChannelDevice extends AntChannelDevice {

    public AntShimanoChannelDevice(AntConnectionParams params, AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ChannelRequest.fromParams(params), params.getDeviceName());
    }

    @Override
    protected void onDeviceSpecificPage(byte[] page) {
        AntDataPage antDataPage = AntDataPage.parse(page);
        // Unknown pages are logged by parse and dropped.
        if (antDataPage != null) {
            onShimanoPage(antDataPage);
        } else {
            LogHelper.verbose(getLogTag(), "onDeviceSpecificPage not parsed");
        }
    }

    public abstract void onShimanoPage(AntDataPage antDataPage);
}
