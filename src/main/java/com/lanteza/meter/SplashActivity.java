/*
 * Shows the launch screen, works out what started the app and then hands off to the main screen.
 * The launch goes on after three seconds or when a touch is released; a touch held for seven
 * seconds starts support mode instead. startAnimateCaseAway runs once and records the first
 * matching launch source in the flag fields. continueLaunch then runs, either two seconds later
 * or, if the app is not yet ready, on an AnimateCaseAwayNotification event. It passes that source
 * to MeterApplication, or imports the file, before launchMainScreen. A static weak reference
 * tracks the last resumed instance, and onDestroy releases every pending task and listener.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class SplashActivity extends AppCompatActivity {
  /**
   * Returns null when no instance has resumed or the last one has been collected. The weak
   * reference does not keep a destroyed screen in memory.
   */
  static SplashActivity getCurrentInstance() {
    return currentInstance != null ? (SplashActivity)currentInstance.get() : null;
  }

  private void continueLaunch() {
    // Sources are tried in the same order startAnimateCaseAway checked them, and at most one flag
    // is set there.
    if (mfpLaunchPending) {
      BaseFirmwareHelper.handleMfpLaunch(mfpLaunchBundle);
    } else if (lantezaSchemeLaunch) {
      MeterApplication.setLaunchUri(lantezaSchemeUri);
    } else if (appSchemeLaunch) {
      MeterApplication.setLaunchUri(appSchemeUri);
    } else if (notificationLaunch) {
      MeterApplication.setLaunchIntent(notificationIntent);
    } else if (importLaunch) {
      // True means a content or web import is still running and its callback will call
      // launchMainScreen, so returning here avoids launching twice.
      if (handleExternalUri()) return;
    }
    launchMainScreen();
  }

  private static boolean hasCurrentInstance() {
    return getCurrentInstance() != null;
  }

  private void scheduleAnimateCaseAway() {
    // A touch still held at three seconds keeps the screen up, and the touch release then starts
    // the case-away instead.
    animator.postAfter(3.0, new DelayedTaskQueue.Callback() {
      @Override
      void onResult(Object sender) {
        if (!touchDown) {
          startAnimateCaseAway();
        }
      }
    });
  }

  private boolean checkLantezaScheme() {
    Intent intent = getIntent();
    String action = intent.getAction();
    if (action != null && action.equals(Intent.ACTION_VIEW)) {
      Uri uri = intent.getData();
      if (uri != null && AppUtils.isLantezaScheme(uri.getScheme())) {
        this.lantezaSchemeUri = uri;
        this.lantezaSchemeLaunch = true;
      }
    }
    if (lantezaSchemeLaunch) {
      TraceLog.log(getClass().getSimpleName() + ".lantezaScheme");
    }
    return lantezaSchemeLaunch;
  }

  private boolean checkAppScheme() {
    Intent intent = getIntent();
    String action = intent.getAction();
    if (action != null && action.equals(Intent.ACTION_VIEW)) {
      Uri uri = intent.getData();
      if (uri != null && AppUtils.isAppScheme(uri.getScheme())) {
        this.appSchemeUri = uri;
        this.appSchemeLaunch = true;
      }
    }
    if (appSchemeLaunch) {
      TraceLog.log(getClass().getSimpleName() + ".appScheme");
    }
    return appSchemeLaunch;
  }

  private void checkImportIntent() {
    if (this instanceof SplashImportActivity) {
      Intent intent = getIntent();
      String action = intent.getAction();
      if (action != null && action.equals(Intent.ACTION_VIEW)) {
        Uri uri = intent.getData();
        if (uri != null) {
          importItem = new FileImporter.ImportItem();
          importItem.setUri(uri);
          importItem.setMimeType(intent.getType());
          this.importLaunch = true;
        }
      }
    }
    if (importLaunch) {
      TraceLog.log(getClass().getSimpleName() + ".import");
    }
  }

  private boolean checkMfpLaunch() {
    Bundle bundle = getLaunchParams();
    if (bundle != null) {
      if (BaseFirmwareHelper.isMfpLaunch(bundle)) {
        mfpLaunchBundle = bundle;
        mfpLaunchPending = true;
      }
    }
    if (mfpLaunchPending) {
      TraceLog.log(getClass().getSimpleName() + ".mfpLaunch");
    }
    return mfpLaunchPending;
  }

  private boolean checkNotificationLaunch() {
    // Only the notification entry subclass qualifies, and only when the notifyKind extra maps to a
    // NotificationType; a missing extra falls back to the code of NotificationType.None.
    if (this instanceof SplashNotificationActivity) {
      Intent intent = getIntent();
      String action = intent.getAction();
      if (action != null && action.equals(Intent.ACTION_VIEW)) {
        int type = intent.getIntExtra(MeterNotificationBuilder.prefixedKey("notifyKind"), NotificationType.None.getCode());
        NotificationType notificationType = NotificationType.fromCode(type);
        if (notificationType != null) {
          notificationIntent = intent;
          notificationLaunch = true;
        }
      }
    }
    if (notificationLaunch) {
      TraceLog.log(getClass().getSimpleName() + ".notification");
    }
    return notificationLaunch;
  }

  static void clearCurrentInstance() {
    currentInstance = null;
  }

  private View createContentView() {
    View view = new LaunchScreenView(this);
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // performClick keeps accessibility click handling working. The handler's result decides
        // whether the gesture is consumed.
        view.performClick();
        return handleTouch(event);
      }
    });
    return view;
  }

  /**
   * With a data URI, builds a Bundle of decoded string pairs from its query; for example x=1&y%20z
   * gives x mapped to 1 and "y z" mapped to an empty string. Without a data URI, returns the
   * intent's extras, which can be null.
   */
  private Bundle getLaunchParams() {
    Intent intent = getIntent();
    Uri uri = intent.getData();
    if (uri != null) {
      Bundle extras = new Bundle();
      String query = uri.getQuery();
      if (query != null) {
        String[] parameters = query.split("&");
        for (String parameter : parameters) {
          String[] keyValue = parameter.split("=");
          try {
            String key = URLDecoder.decode(keyValue[0]);
            String value = (keyValue.length > 1) ? URLDecoder.decode(keyValue[1]) : "";
            extras.putString(key, value);
          } catch (IllegalArgumentException e) {
            // A parameter with a malformed escape is skipped.
          }
        }
      }
      return extras;
    } else {
      return intent.getExtras();
    }
  }

  private boolean handleExternalUri() {
    // Returns false when nothing asynchronous was started, so continueLaunch goes straight on to
    // launchMainScreen. That covers a file URI, which is handled on the spot, and any other or
    // missing scheme.
    Uri uri = importItem.getUri();
    if (uri != null) {
      String scheme = uri.getScheme();
      if (scheme != null) {
        switch (scheme) {
        case "file":
          String path = uri.getPath();
          if (path != null) {
            File file = new File(path);
            // A file inside the app's own data directory is not handed on as an import.
            if (isOutsideAppDataDir(file)) {
              importItem.setFile(file);
              MeterApplication.setAdHost(importItem);
            }
          }
          break;
        case "content":
          new ContentImporter(this).importContent(uri, new ContentImporter.ImportCallback() {
            @Override
            void onSuccess(ContentImporter sender) {
              // importItem is null once onDestroy has run, so a late result only moves on to
              // launchMainScreen.
              if (importItem != null) {
                importItem.setFile(sender.getCopiedFile());
                MeterApplication.setAdHost(importItem);
              }
              launchMainScreen();
            }

            @Override
            void onFailure(ContentImporter sender) {
              launchMainScreen();
            }
          });
          return true;
        case "http":
        case "https":
          downloader = new UrlDownloader(this);
          downloader.download(uri.toString(), new UrlDownloader.DownloadListener() {
            @Override
            void onSuccess(UrlDownloader sender) {
              if (importItem != null) {
                importItem.setFile(sender.getFile());
                importItem.setMimeType(sender.getMimeType());
                MeterApplication.setAdHost(importItem);
              }
              launchMainScreen();
            }

            @Override
            void onFailure(UrlDownloader sender) {
              launchMainScreen();
            }
          });
          return true;
        default:
          break;
        }
      }
    }
    return false;
  }

  private boolean isOutsideAppDataDir(File file) {
    try {
      String filePath = file.getCanonicalPath();
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      // Comparing canonical paths resolves .. and symbolic links first. Appending the separator
      // keeps a sibling such as /data/app2/f from matching the data directory /data/app. A path
      // that cannot be resolved counts as inside.
      return !filePath.equals(dataDir) && !filePath.startsWith(dataDir + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean handleTouch(MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      touchDown = true;
      // Holding the touch for seven seconds fires animationEndCallback. A release or cancel
      // withdraws that callback and carries on with the normal launch.
      animator.postAfter(7.0, animationEndCallback);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      touchDown = false;
      animator.cancelFor(animationEndCallback, null);
      startAnimateCaseAway();
      break;
    }
    return true;
  }

  private void startAnimateCaseAway() {
    // Both the three-second timer and a touch release call this, so the flag lets the launch
    // happen only once.
    if (caseAwayStarted) {
      return;
    }
    caseAwayStarted = true;
    // The checks stop at the first match, so the MFP check wins over a scheme URI. The import
    // check runs only when none matched.
    if (!(checkMfpLaunch() || checkLantezaScheme() || checkAppScheme() || checkNotificationLaunch())) {
      checkImportIntent();
    }
    if (MeterApplication.isAppReady()) {
      animator.postAfter(2.0, new DelayedTaskQueue.Callback() {
        @Override
        void onResult(Object sender) {
          // onDestroy sets animator to null, so a delay that fires after that does nothing.
          if (animator != null) {
            TraceLog.log(SplashActivity.this.getClass().getSimpleName() + ".animateCaseAway(appInitFinished)");
            continueLaunch();
          }
        }
      });
    } else {
      // Until the app is ready, continueLaunch waits for the event. onDestroy unsubscribes and
      // nulls the listener, and the null check inside also covers a late delivery.
      notificationListener = new NotificationListener() {
        @Override
        public void onNotification(String notificationName, Object sender) {
          if (notificationListener != null) {
            switch (notificationName) {
            case "AnimateCaseAwayNotification":
              TraceLog.log(SplashActivity.this.getClass().getSimpleName() + ".animateCaseAway(notification)");
              continueLaunch();
              break;
            }
          }
        }
      };
      EventHub.subscribe("AnimateCaseAwayNotification", notificationListener);
    }
  }

  private void startSupportMode() {
    TraceLog.log(getClass().getSimpleName() + ".startSupportMode");
    MeterApplication.supportMode = true;
    MeterActivity.ActivityIntent intent = new SupportModeActivity.SupportModeDescriptor();
    intent.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.setModal(true);
    intent.start(this);
  }

  boolean isQuickStartMode() {
    return false;
  }

  private void launchMainScreen() {
    // When an app screen is already running, or support mode has taken over, the splash only
    // closes itself.
    if (MeterActivity.isActivityAlive() || MeterApplication.supportMode) {
      finish();
    } else {
      MainSection selectedTab = MeterApplication.loadSelectedTabFromDb();
      // A missing saved tab, or one that is no longer available, falls back to the stopwatch tab.
      if (selectedTab == null || !AppTab.isTabAvailable(selectedTab)) {
        selectedTab = MainSection.Stopwatch;
      }
      MeterApplication.openTab(selectedTab, this, false);
    }
  }

  boolean isReadyToSkip() {
    // False before the first onResume sets motionTracker. After that it needs the negated
    // elapsedSeconds of that timestamp to reach 3.0 while no touch is held.
    return motionTracker != null && -motionTracker.elapsedSeconds() >= 3.0 && !touchDown;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    TraceLog.log(getClass().getSimpleName());
    super.onCreate(savedInstanceState);
    if (MeterApplication.supportMode) {
      TraceLog.log(getClass().getSimpleName() + ".onCreate(startSupportMode)");
      startSupportMode();
    } else if (SQLStatement.isDatabaseOpen() && hasCurrentInstance() && isQuickStartMode() && MeterApplication.isAppReady()) {
      TraceLog.log(getClass().getSimpleName() + ".onCreate(quickStartMode)");
      launchMainScreen();
    } else {
      scheduleAnimateCaseAway();
      setContentView(createContentView());
    }
  }

  @Override
  protected void onDestroy() {
    TraceLog.log(getClass().getSimpleName() + ".onDestroy");
    mfpLaunchBundle = null;
    motionTracker = null;
    lantezaSchemeUri = null;
    appSchemeUri = null;
    importItem = null;
    if (downloader != null) {
      downloader.cancel();
      downloader = null;
    }
    if (notificationListener != null) {
      EventHub.unsubscribeAll(notificationListener);
      notificationListener = null;
    }
    if (animator != null) {
      animator.cancelAll();
      animator = null;
    }
    // A newer instance may already have resumed and replaced the reference, so only this
    // instance's own entry is cleared.
    if (getCurrentInstance() == this) {
      clearCurrentInstance();
    }
    // Swaps in an empty view so the launch view is no longer the content.
    setContentView(new View(this));
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    TraceLog.log(getClass().getSimpleName() + ".onResume");
    super.onResume();
    // Re-registered on every resume. The resume time restarts the timer that isReadyToSkip reads.
    currentInstance = new WeakReference<>(this);
    motionTracker = Timestamp.now();
  }

  @Override
  protected void onStop() {
    TraceLog.log(getClass().getSimpleName() + ".onStop");
    super.onStop();
  }

  private DelayedTaskQueue animator = new DelayedTaskQueue();
  private Bundle mfpLaunchBundle;
  private boolean mfpLaunchPending;
  private Uri lantezaSchemeUri;
  private boolean lantezaSchemeLaunch;
  private Uri appSchemeUri;
  private boolean appSchemeLaunch;
  private Intent notificationIntent;
  private boolean notificationLaunch;
  private Timestamp motionTracker;
  private boolean touchDown;
  private boolean caseAwayStarted;
  private NotificationListener notificationListener;
  private UrlDownloader downloader;
  private FileImporter.ImportItem importItem;
  private boolean importLaunch;
  private static WeakReference currentInstance;

  /**
   * Both branches enter support mode. When the app had already finished starting, it is terminated
   * first.
   */
  private final DelayedTaskQueue.Callback animationEndCallback = new DelayedTaskQueue.Callback() {
    @Override
    void onResult(Object sender) {
      if (MeterApplication.isAppReady()) {
        MeterApplication.terminate("SplashActivity startSupportMode");
        startSupportMode();
      } else {
        startSupportMode();
      }
    }
  };
}
