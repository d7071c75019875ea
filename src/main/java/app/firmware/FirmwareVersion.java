/*
 * Describes one firmware release from the server's JSON list and derives where to fetch it and
 * where to store it locally. parseList tolerates trailing commas, skips malformed entries and
 * sorts the rest by version. FirmwareChecker then matches a device's version against the entries
 * with matchesVersion.
 */
package app.firmware;

import app.util.HexUtils;

import app.log.TagLogger;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {
   private static TagLogger logger = new TagLogger("FirmwareVersion");
   private final String name;
   private final String directory;
   private final String vendor;
   private final String versionName;
   /**
    * Set to -1 when the JSON entry has no firmware_version_simple; matchesVersion then compares
    * names only.
    */
   private final int simpleVersion;
   private final String comment;
   private final boolean currentVersion;
   private final boolean betaVersion;
   /**
    * Download location without the file extension; getUrl appends .bin or .WFFirmware.
    */
   private final String url;
   /**
    * Only whether it is set is used here, to choose the private folder.
    */
   private final String password;

   /**
    * Every string except password must be non-null, since each is trimmed. The URL takes the form
    * directory/name_vendor.versionName under the update host, e.g. fw/KICKR_WF.1.2.3, or
    * fw/private/KICKR_WF.1.2.3 when a password is set.
    */
   private FirmwareVersion(String name, String directory, String vendor, String versionName, int simpleVersion, String comment, boolean currentVersion, boolean betaVersion, String password) {
      this.name = name.trim();
      this.directory = directory.trim();
      this.vendor = vendor.trim();
      this.versionName = simplifyVersion(versionName);
      this.simpleVersion = simpleVersion;
      this.comment = comment.trim();
      this.currentVersion = currentVersion;
      this.betaVersion = betaVersion;
      this.password = password;
      StringBuilder strBldr = new StringBuilder();
      strBldr.append("https://update.vendor.example/").append(this.directory).append("/");
      // password protected firmware lives in a private folder
      String privateFolder = password != null?"private/":"";
      strBldr.append(privateFolder).append(this.name).append("_").append(this.vendor).append(".").append(this.versionName);
      this.url = strBldr.toString();
   }

   // a four part version drops its first component
   private static String simplifyVersion(String versionName) {
      String[] componentVersionNames = versionName.split("\\.");
      String shortVersionName = versionName;
      if(componentVersionNames.length == 4) {
         shortVersionName = componentVersionNames[1] + "." + componentVersionNames[2] + "." + componentVersionNames[3];
      }

      return shortVersionName;
   }

   public static List parseList(String json) {
      // strip trailing commas before closing braces and brackets
      json = json.replaceAll(",\\s*?\\}", "\\}");
      json = json.replaceAll(",\\s*?\\]", "\\]");

      try {
         // A body that is not a JSON array makes the whole call return null, which FirmwareChecker
         // treats as a failed download.
         JSONArray array = new JSONArray(json);
         ArrayList versions = new ArrayList();
         int length = array.length();

         for(int index = 0; index < length; ++index) {
            // A bad entry, such as one missing a required string field, is logged and skipped
            // while the rest are kept.
            try {
               JSONObject item = array.getJSONObject(index);
               String name = item.getString("firmware_name");
               String directory = item.getString("firmware_directory");
               String vendor = item.getString("firmware_vendor");
               String versionName = item.getString("firmware_version");
               String comment = item.getString("firmware_comment");
               // Optional fields default to -1, false, false and null when absent.
               int simpleVersion = item.optInt("firmware_version_simple", -1);
               boolean isCurrentVersion = item.has("firmware_current_version")?item.getBoolean("firmware_current_version"):false;
               boolean isBetaVersion = item.has("firmware_beta_version")?item.getBoolean("firmware_beta_version"):false;
               String password = null;
               if(item.has("firmware_password")) {
                  password = item.getString("firmware_password");
               }

               versions.add(new FirmwareVersion(name, directory, vendor, versionName, simpleVersion, comment, isCurrentVersion, isBetaVersion, password));
            } catch (JSONException elementException) {
               logger.error("fromJson failed to parse JSON element", elementException.getMessage());
               elementException.printStackTrace();
            }
         }

         // Sorts in ascending order, part by part. All-digit parts compare as numbers, so 1.2.10
         // follows 1.2.9; other parts compare as strings. When one name is a prefix of the other
         // the shorter sorts first, so 1.2 precedes 1.2.0.
         Collections.sort(versions, new Comparator() {
            public int compareVersions(FirmwareVersion fv1, FirmwareVersion fv2) {
               String[] parts1 = fv1.getVersionName().split("\\.");
               String[] parts2 = fv2.getVersionName().split("\\.");
               for(int i = 0; i < Math.min(parts1.length, parts2.length); ++i) {
                  int result;
                  if(parts1[i].matches("\\d+") && parts2[i].matches("\\d+")) {
                     result = new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i]));
                  } else {
                     result = parts1[i].compareTo(parts2[i]);
                  }
                  if(result != 0) {
                     return result;
                  }
               }
               return Integer.compare(parts1.length, parts2.length);
            }

            @Override
            public int compare(Object version1, Object version2) {
               return this.compareVersions((FirmwareVersion)version1, (FirmwareVersion)version2);
            }
         });
         return versions;
      } catch (JSONException arrayException) {
         logger.error("fromJson failed to parse JSON array", arrayException.getMessage());
         arrayException.printStackTrace();
         return null;
      }
   }

   /**
    * Builds dataDir/directory/name_vendor.versionName plus the extension for the type, inside the
    * app's private data directory.
    */
   public File getFile(Context context, FirmwareVersion.FileType type) {
      StringBuilder strBldr = new StringBuilder();
      strBldr.append(context.getApplicationInfo().dataDir);
      strBldr.append("/");
      strBldr.append(this.directory);
      strBldr.append("/");
      strBldr.append(this.name);
      strBldr.append("_");
      strBldr.append(this.vendor);
      strBldr.append(".");
      strBldr.append(this.versionName);
      switch(type) {
      case BIN:
         strBldr.append(".bin");
         break;
      case WFFIRMWARE:
         strBldr.append(".WFFirmware");
         break;
      default:
         throw new AssertionError("Unexpected enum constant " + type);
      }

      File file = new File(strBldr.toString());
      File dataDir = new File(context.getApplicationInfo().dataDir);
      try {
         String basePath = dataDir.getCanonicalPath() + File.separator;
         // Canonical paths resolve '..' and links, so a directory or name that leads outside the
         // data directory is rejected with IllegalArgumentException. The trailing separator stops
         // a sibling folder that shares the prefix from passing.
         if(!file.getCanonicalPath().startsWith(basePath)) {
            throw new IllegalArgumentException("getFile path outside data directory: " + file);
         }
      } catch (IOException pathException) {
         throw new IllegalArgumentException("getFile failed to resolve path: " + file, pathException);
      }

      return file;
   }

   public String getUrl(FirmwareVersion.FileType type) {
      switch(type) {
      case BIN:
         return this.url + ".bin";
      case WFFIRMWARE:
         return this.url + ".WFFirmware";
      default:
         throw new AssertionError("Unexpected enum constant " + type);
      }
   }

   public String getVersionName() {
      return this.versionName;
   }

   public boolean isBetaVersion() {
      return this.betaVersion;
   }

   public boolean isCurrentVersion() {
      return this.currentVersion;
   }

   /**
    * True on an exact match with the simplified name. Otherwise, when a simple version exists, the
    * input is parsed with HexUtils.parseOrDefault and compared with it, and an input that cannot
    * be parsed never matches.
    */
   public boolean matchesVersion(String versionNameOrCode) {
      if(this.versionName.equals(versionNameOrCode)) {
         return true;
      } else if(this.simpleVersion == -1) {
         return false;
      } else {
         int simpleVersionCode = HexUtils.parseOrDefault(versionNameOrCode, -1);
         return simpleVersionCode == -1?false:simpleVersionCode == this.simpleVersion;
      }
   }

   @Override
   public String toString() {
      // The URL and password are not included.
      return "FirmwareVersion [mName=" + this.name + ", mDirectory=" + this.directory + ", mVendor=" + this.vendor + ", mVersionName=" + this.versionName + ", mComment=" + this.comment + ", mIsCurrentVersion=" + this.currentVersion + ", mIsBetaVersion=" + this.betaVersion + "]";
   }

   public static enum FileType {
      BIN,
      WFFIRMWARE;
   }
}
