/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** A PCC that also delivers the ANT+ common pages. */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /** ANT+ common data pages by page number. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80), PRODUCT_INFORMATION(81), BATTERY_STATUS(82), UNRECOGNIZED(-1);

        private final int pageNumber;

        CommonDataPage(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        /** The page of this number. */
        public static CommonDataPage i(int pageNumber) {
            for (CommonDataPage page : values()) {
                if (page.pageNumber == pageNumber) return page;
            }
            return UNRECOGNIZED;
        }
    }

    public interface IBatteryStatusReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerId,
                int modelNumber);
    }

    public interface IProductInformationReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRssiReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    protected AntPlusCommonPcc() {
    }

    /** Subscribes to battery status. */
    public abstract void F(IBatteryStatusReceiver receiver);

    /** Subscribes to manufacturer identification. */
    public abstract void G(IManufacturerIdentificationReceiver receiver);

    /** Subscribes to product information. */
    public abstract void H(IProductInformationReceiver receiver);

    /** Subscribes to RSSI readings; true when supported. */
    public abstract boolean I(IRssiReceiver receiver);
}
