/*
 * Lists the notification kinds with integer codes, and for each one derives an Android
 * notification channel id, a localized name, an importance, a badge flag and an optional sound.
 * createChannel, on API 26 and later, combines these into a registered channel once per constant.
 * fromCode maps a stored code back to a constant through a table built when the class initializes.
 * None has no id or name, so it never gets a channel.
 */
package com.lanteza.meter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

enum NotificationType {
  None(0), Time(1), Distance(2), BeginSplit(3), EndSplit(4), BeginInterval(5), EndInterval(6), Target(7),
  LowMemory(8), OnWorkout(9), Default(10),
  FriendsStart(11), FriendsDone(12), FriendsCommentRun(13), FriendsCommentPhoto(14);

  private final int code;
  /**
   * Maps each code to its constant. Built by the static block; with duplicate codes the first
   * constant in declaration order would win.
   */
  private static final SparseArray typeByCode = new SparseArray();
  /**
   * Each constant owns its own set and only ever adds itself, so the set works as an in-memory
   * "channel created" flag that resets with the process.
   */
  private final Set createdChannels;

  static {
    // Static initializers run after every constant has been constructed, so each code is already
    // assigned when read here.
    Iterator it = EnumSet.allOf(NotificationType.class).iterator();

    while (it.hasNext()) {
      NotificationType level = (NotificationType) it.next();
      NotificationType first = (NotificationType) typeByCode.get(level.getCode());
      if (first == null) {
        typeByCode.put(level.getCode(), level);
      }
    }

  }

  NotificationType(int aCode) {
    createdChannels = new HashSet();
    code = aCode;
  }

  /**
   * On API 26 and later, LowMemory is high, None is none, and all others are default; older
   * versions always report default.
   */
  private int getImportance() {
    int rc;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      switch (this) {
        case None:
          rc = NotificationManager.IMPORTANCE_NONE;
          break;
        case LowMemory:
          rc = NotificationManager.IMPORTANCE_HIGH;
          break;
        default:
          rc = NotificationManager.IMPORTANCE_DEFAULT;
          break;
      }
    } else {
      rc = NotificationManager.IMPORTANCE_DEFAULT;
    }

    return rc;
  }

  /**
   * Names are localized at call time. None gets null, which makes createChannel skip registration.
   */
  private String getChannelName() {
    String name;

    switch (this) {
      case LowMemory:
        name = AppUtils.getLocalizedString("LowMemoryWarning");
        break;
      case Target:
        name = AppUtils.getLocalizedString("NotificationsTarget");
        break;
      case Time:
        name = AppUtils.getLocalizedString("AutoMessageAtTimeInterval");
        break;
      case Distance:
        name = AppUtils.getLocalizedString("AutoMessageAtDistanceInterval");
        break;
      case BeginSplit:
        name = AppUtils.getLocalizedString("AnnouncementsSettingBeginSplit");
        break;
      case EndSplit:
        name = AppUtils.getLocalizedString("AnnouncementsSettingEndSplit");
        break;
      case BeginInterval:
        name = AppUtils.getLocalizedString("AnnouncementsSettingBeginInterval");
        break;
      case EndInterval:
        name = AppUtils.getLocalizedString("AnnouncementsSettingEndInterval");
        break;
      case OnWorkout:
        name = AppUtils.getLocalizedString("NotifyOnWorkout");
        break;
      case FriendsStart:
        name = AppUtils.getLocalizedString("FriendsStartWorkoutTitle");
        break;
      case FriendsDone:
        name = AppUtils.getLocalizedString("FriendsDoneWorkoutTitle");
        break;
      case FriendsCommentRun:
        name = AppUtils.getLocalizedString("FriendsCommentWorkoutTitle");
        break;
      case FriendsCommentPhoto:
        name = AppUtils.getLocalizedString("FriendsCommentPhotoTitle");
        break;
      case Default:
        name = AppUtils.getLocalizedString("Miscellaneous");
        break;
      default:
        name = null;
        break;
    }

    return name;
  }

  /**
   * Only the four Friends types show a launcher badge.
   */
  private boolean shouldShowBadge() {
    boolean rc;
    switch (this) {
      case FriendsDone:
      case FriendsStart:
        rc = true;
        break;
      case FriendsCommentPhoto:
        rc = true;
        break;
      case FriendsCommentRun:
        rc = true;
        break;
      default:
        rc = false;
        break;
    }

    return rc;
  }

  /**
   * Android keys channels by id, so changing an id here registers a separate channel instead of
   * updating the existing one.
   */
  String getChannelId() {
    String id;

    switch (this) {
      case LowMemory:
        id = "low_memory";
        break;
      case Target:
        id = "target";
        break;
      case Time:
        id = "time";
        break;
      case Distance:
        id = "distance";
        break;
      case BeginSplit:
        id = "begin_split";
        break;
      case EndSplit:
        id = "end_split";
        break;
      case BeginInterval:
        id = "begin_interval";
        break;
      case EndInterval:
        id = "end_interval";
        break;
      case OnWorkout:
        id = "workout";
        break;
      case FriendsStart:
        id = "friendsStart";
        break;
      case FriendsDone:
        id = "friendsDone";
        break;
      case FriendsCommentRun:
        id = "friendsComment";
        break;
      case FriendsCommentPhoto:
        id = "friendsCommentPhoto";
        break;
      case Default:
        id = "default";
        break;
      default:
        id = null;
        break;
    }

    return id;
  }

  /**
   * Builds android.resource URIs of the form prefix plus raw resource id. Only FriendsStart,
   * FriendsDone and FriendsCommentRun have sounds. A null package name gives null for every type.
   */
  Uri getSoundUri() {
    Uri rc = null;

    String pkgName = MeterApplication.getAppPackageName();
    if (pkgName != null) {
      String pre = "android.resource://" + pkgName + "/";
      switch (this) {
        case FriendsStart:
          rc = Uri.parse(pre + R.raw.glance);
          break;
        case FriendsDone:
          rc = Uri.parse(pre + R.raw.point);
          break;
        case FriendsCommentRun:
          rc = Uri.parse(pre + R.raw.ding);
          break;
        default:
          break;
      }
    }

    return rc;
  }

  /**
   * Registers at most once per constant per process. If the NotificationManager is null, nothing
   * is recorded, so a later call retries.
   */
  void createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !createdChannels.contains(this)) {
      String channelId = getChannelId();
      String channelName = getChannelName();
      if (channelId != null && channelName != null) {
        NotificationManager manager = MeterApplication.getAppContext().getSystemService(NotificationManager.class);
        if (manager != null) {
          NotificationChannel channel = NotificationChannels.createChannel(channelId, getChannelName(), getImportance());
          channel.setShowBadge(shouldShowBadge());
          Uri sound = getSoundUri();
          if (sound != null) {
            // A custom sound uses sonification content and notification usage attributes.
            channel.setSound(sound,
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
          }

          manager.createNotificationChannel(channel);
          createdChannels.add(this);
        }
      } else {
        // Without an id or name the constant is marked done, so later calls skip the lookups.
        createdChannels.add(this);
      }
    }
  }

  /**
   * Returns null for a code with no constant.
   */
  static NotificationType fromCode(int aCode) {
    return (NotificationType) typeByCode.get(aCode);
  }

  int getCode() {
    return code;
  }
}
