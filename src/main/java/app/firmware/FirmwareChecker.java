/*
 * Fetches the list of firmware versions for one product type from an update server and decides
 * whether a device's running version needs an upgrade. Each public check builds a request from
 * device info bytes, a hardware version, or a product name, and hands it to startDownloadCheck.
 * That method reuses an already downloaded list or starts a single download. Once the list is
 * available, getRequiredUpgradeVersion compares the running version with the recommended one, and
 * the outcome goes to onFirmwareUpgradeRequired or onVersionsReady. The downloaded list and the
 * active download are shared state, guarded by locking on cache.
 */
package app.firmware;

import app.deviceinfo.ProductInfoPacket;

import app.util.HexUtils;

import app.bike.BikeModel;

import app.download.StringDownloader;
import app.download.UrlBuilder;
import app.download.UrlDownloader;

import app.log.TagLogger;

import fcpr.packet.ReadDeviceInfoPacket;

import android.content.Context;

import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class FirmwareChecker {
   private static final TagLogger logger = new TagLogger("FirmwareChecker2");
   /**
    * Holds the parsed version list and the in-flight download; every read or write of its fields
    * locks on this object.
    */
   private final FirmwareChecker.Cache cache = new FirmwareChecker.Cache();
   private final Context appContext;
   /**
    * Selects the firmware name, the product ID and the recommended-version rule used by the checks
    * below.
    */
   private final BikeModel productType;

   public FirmwareChecker(Context appContext, BikeModel productType) {
      this.appContext = appContext;
      this.productType = productType;
   }

   /**
    * Returns true when the check was answered from the cached list or a download was started.
    * Returns false for an empty version, a download already in progress, or a download that failed
    * to start. Callbacks come later from the download listener, or directly on the calling thread
    * when the list is cached.
    */
   private boolean startDownloadCheck(String url, final String versionNameOrCode) {
      logger.info("checkFirmware", url, versionNameOrCode);
      if(versionNameOrCode.isEmpty()) {
         logger.error("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
         return false;
      }

      Collection downloadedVersions;
      synchronized(this.cache) {
         downloadedVersions = this.cache.downloadedVersions;
      }

      // Once a list has been parsed it is reused for every later check whatever URL is passed, so
      // a successful download is not repeated for this instance.
      if(downloadedVersions != null) {
         logger.warn("checkFirmware versions have already been downloaded");
         String requiredUpgradeVersion = this.getRequiredUpgradeVersion(versionNameOrCode);
         if(requiredUpgradeVersion != null) {
            this.onFirmwareUpgradeRequired(versionNameOrCode, requiredUpgradeVersion);
         } else {
            this.onVersionsReady();
         }

         return true;
      }

      StringDownloader downloader = new StringDownloader(url, this.appContext, new StringDownloader.StringDownloadListener() {
         @Override
         public void onFailed(StringDownloader downloader, UrlDownloader.ErrorType errorType) {
            FirmwareChecker.logger.error("checkFirmware onDownloadFailed", errorType);
            // Clearing activeDownload lets a later check start a new download; no callback is made
            // on failure.
            synchronized(FirmwareChecker.this.cache) {
               FirmwareChecker.this.cache.activeDownload = null;
            }
         }

         @Override
         public void onProgress(StringDownloader downloader, int progressPercentage) {
            FirmwareChecker.logger.debug("checkFirmware onDownloadProgressChanged", progressPercentage);
         }

         @Override
         public void onComplete(StringDownloader downloader, String result) {
            FirmwareChecker.logger.info("checkFirmware onDownloadComplete", result);
            // A null list means the response was not a JSON array. Then neither callback runs and
            // the cache stays empty, so the next check downloads again.
            List downloadedVersions = FirmwareVersion.parseList(result);
            if(downloadedVersions != null) {
               synchronized(FirmwareChecker.this.cache) {
                  // The list is stored before getRequiredUpgradeVersion runs, because that method
                  // reads it back through getDownloadedVersions.
                  FirmwareChecker.this.cache.downloadedVersions = new ArrayList(downloadedVersions);
               }

               String requiredUpgradeVersion = FirmwareChecker.this.getRequiredUpgradeVersion(versionNameOrCode);
               if(requiredUpgradeVersion != null) {
                  FirmwareChecker.this.onFirmwareUpgradeRequired(versionNameOrCode, requiredUpgradeVersion);
               } else {
                  FirmwareChecker.this.onVersionsReady();
               }
            } else {
               FirmwareChecker.logger.error("checkFirmware onDownloadComplete failed to parse JSON '", result, "'");
            }

            // Cleared after the callbacks, whether parsing succeeded or not.
            synchronized(FirmwareChecker.this.cache) {
               FirmwareChecker.this.cache.activeDownload = null;
            }
         }
      });

      // only one versions download may be in progress at a time
      boolean startDownload;
      // Testing and setting activeDownload in one locked block keeps two concurrent callers from
      // both starting; the loser's downloader is dropped unstarted.
      synchronized(this.cache) {
         if(this.cache.activeDownload == null) {
            this.cache.activeDownload = downloader;
            startDownload = true;
         } else {
            startDownload = false;
         }
      }

      if(!startDownload) {
         logger.error("checkFirmware download already in progress");
         return false;
      }

      logger.info("checkFirmware starting download of versions", url);
      // isSuccess reports only whether the download began; the outcome arrives through the
      // listener.
      if(downloader.start().isSuccess()) {
         logger.info("checkFirmware download started OK");
         return true;
      }

      logger.info("checkFirmware download start FAILED");
      return false;
   }

   private static UrlBuilder buildUpdateRequest() {
      return (new UrlBuilder()).setFullUrl("https://update.vendor.example/firmware.php");
   }

   /**
    * Maps a product type to the name the server expects in legacy requests. Any type not listed
    * gives null, which checkFirmwareForProductType treats as failure.
    */
   private static String getFirmwareName(BikeModel deviceName) {
      switch(deviceName) {
      case WAHOO_RFLKT:
         return "RFLKT";
      case WAHOO_RFLKT_PLUS:
         return "RFLKTPlus";
      case WAHOO_KICKR:
         return "KICKR";
      case MAGELLAN_ECHO:
         return "Echo";
      case MAGELLAN_BOISE:
         return "Boise";
      case STAGES_POWER:
         return "stages";
      case WAHOO_RPM:
         return "CadencePod";
      default:
         logger.error("getFirmwareNameFromDeviceName Unexpected device", deviceName);
         return null;
      }
   }

   public boolean checkFirmwareFromDeviceInfo(ReadDeviceInfoPacket deviceInfo, String versionNameOrCode) {
      logger.info("checkFirmwareUsingDeviceInfo", deviceInfo, versionNameOrCode);
      // The device_info value is the hex of product ID index 1 then index 0, vendor ID, hardware
      // version, both model number entries and both capability entries, concatenated in that
      // order.
      String high = HexUtils.toHex(deviceInfo.getProductId(1));
      String low = HexUtils.toHex(deviceInfo.getProductId(0));
      String vendor = HexUtils.toHex(deviceInfo.getVendorId());
      String hardwareFirst = HexUtils.toHex(deviceInfo.getHardwareVersion());
      String modelFirst = HexUtils.toHex(deviceInfo.getModelNumber(0));
      String modelSecond = HexUtils.toHex(deviceInfo.getModelNumber(1));
      String capabilityFirst = HexUtils.toHex(deviceInfo.getDeviceCapability(0));
      String capabilitySecond = HexUtils.toHex(deviceInfo.getDeviceCapability(1));
      String deviceInfoHexStr = (new StringBuilder(high)).append(low).append(vendor).append(hardwareFirst).append(modelFirst).append(modelSecond).append(capabilityFirst).append(capabilitySecond).toString();
      // legacy=0 requests identify the device by device_info; checkFirmwareForProductType uses
      // legacy=1 with device_name instead.
      UrlBuilder request = buildUpdateRequest().addParam("legacy", "0");
      UrlBuilder ub = request.addParam("device_info", deviceInfoHexStr);
      return this.startDownloadCheck(ub.build(), versionNameOrCode);
   }

   public boolean checkFirmwareFromHardwareVersion(String versionNameOrCode, int hardwareVersion) {
      logger.info("checkFirmwareUsingDeviceInfo", this.productType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);
      // A product type with no known ID stops the check before any request is made.
      Integer ID = CruxWahooProductTypeDevice.fromProductType(this.productType);
      if(ID == null) {
         logger.warn("checkFirmwareUsingDeviceInfo no product ID match for", this.productType);
         return false;
      } else {
         // Fields are ID, zero, hardware version, zero, zero in upper-case hex of widths 4, 2, 2,
         // 4, 4; e.g. ID 10 and hardware version 3 give 000A000300000000.
         String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", new Object[]{ID, Integer.valueOf(0), Integer.valueOf(hardwareVersion), Integer.valueOf(0), Integer.valueOf(0)});
         UrlBuilder request = buildUpdateRequest().addParam("legacy", "0");
         UrlBuilder ub = request.addParam("device_info", deviceInfo);
         return this.startDownloadCheck(ub.build(), versionNameOrCode);
      }
   }

   public boolean checkFirmwareForProductType(String versionNameOrCode) {
      logger.info("checkFirmwareProductType", versionNameOrCode);
      String deviceName = getFirmwareName(this.productType);
      if(deviceName != null) {
         UrlBuilder request = buildUpdateRequest().addParam("legacy", "1");
         UrlBuilder ub = request.addParam("device_name", deviceName);
         return this.startDownloadCheck(ub.build(), versionNameOrCode);
      } else {
         logger.error("checkFirmwareProductType failed to find firmware name for productType", this.productType);
         return false;
      }
   }

   public boolean checkFirmwareFromDevice(ProductInfoPacket productInfoPacket) {
      int hardwareVersion = productInfoPacket.getHardwareVersion();
      int productID = productInfoPacket.getProductId();
      // The device's running version is not read here; 0.0.0 is passed as the version to compare.
      String versionNameOrCode = "0.0.0";
      logger.info("checkFirmwareUsingDeviceInfo", this.productType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);
      // A product ID of -1 from the packet is taken to mean no ID.
      if(productID == -1) {
         logger.warn("checkFirmwareUsingDeviceInfo no product ID match for", this.productType);
         return false;
      } else {
         String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", new Object[]{Integer.valueOf(productID), Integer.valueOf(0), Integer.valueOf(hardwareVersion), Integer.valueOf(0), Integer.valueOf(0)});
         UrlBuilder request = buildUpdateRequest().addParam("legacy", "0");
         UrlBuilder ub = request.addParam("device_info", deviceInfo);
         return this.startDownloadCheck(ub.build(), versionNameOrCode);
      }
   }

   /**
    * Returns a copy, empty before any successful download, so callers can iterate without holding
    * the lock.
    */
   public Collection getDownloadedVersions() {
      synchronized(this.cache) {
         if(this.cache.downloadedVersions == null) {
            return new ArrayList();
         }

         return new ArrayList(this.cache.downloadedVersions);
      }
   }

   /**
    * Walks the list in parseList's ascending order and returns the first match. That is version
    * 1.2.18 for WAHOO_RFLKT, 1.2.20 for WAHOO_RFLKT_PLUS, and otherwise the first entry flagged
    * current. Returns null if nothing matches.
    */
   public FirmwareVersion findRecommendedVersion() {
      Iterator versions = this.getDownloadedVersions().iterator();

      while(versions.hasNext()) {
         FirmwareVersion fv = (FirmwareVersion)versions.next();
         if(this.productType == BikeModel.WAHOO_RFLKT) {
            if(fv.getVersionName().equals("1.2.18")) {
               return fv;
            }
         } else if(this.productType == BikeModel.WAHOO_RFLKT_PLUS) {
            if(fv.getVersionName().equals("1.2.20")) {
               return fv;
            }
         } else if(fv.isCurrentVersion()) {
            return fv;
         }
      }

      return null;
   }

   /**
    * Returns null when the running version matches any beta entry, when no recommended version
    * exists, or when it matches the recommended one; otherwise returns the recommended name. E.g.
    * a WAHOO_RFLKT on 1.2.10, with 1.2.18 in the list, gets 1.2.18.
    */
   public String getRequiredUpgradeVersion(String versionNameOrCode) {
      Iterator versions = this.getDownloadedVersions().iterator();

      while(versions.hasNext()) {
         FirmwareVersion fv2 = (FirmwareVersion)versions.next();
         if(fv2.isBetaVersion() && fv2.matchesVersion(versionNameOrCode)) {
            logger.verbose("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", versionNameOrCode);
            return null;
         }
      }

      FirmwareVersion recommended = this.findRecommendedVersion();
      if(recommended != null) {
         return recommended.matchesVersion(versionNameOrCode)?null:recommended.getVersionName();
      } else {
         return null;
      }
   }

   /**
    * Called when a list is available and no upgrade is needed; it does nothing unless overridden.
    */
   protected void onVersionsReady() {
   }

   /**
    * Called with the running version and the recommended version name when they differ, either
    * from the download listener or directly from the check call.
    */
   protected abstract void onFirmwareUpgradeRequired(String currentVersion, String requiredVersion);

   private static class Cache {
      /**
       * Null until a download is parsed successfully, and never reset afterwards.
       */
      Collection downloadedVersions;
      /**
       * Non-null while a download is in progress.
       */
      StringDownloader activeDownload;
   }
}
