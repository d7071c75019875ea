package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.U0_2;
import com.google.firebase.analytics.connector.internal.c_2;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.internal.Preconditions;

import measurement.MeasurementSdk;

/**
 * The Firebase Analytics connector API implementation.
 *
 * @hide
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

  private final MeasurementSdk appMeasurement;
  final Map listeners;
  /**
   * volatile lets the unlocked null check in getInstance see a fully built object.
   */
  private static volatile AnalyticsConnector instance;

  private AnalyticsConnectorImpl(MeasurementSdk appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    this.appMeasurement = appMeasurement;
    this.listeners = new ConcurrentHashMap();
  }

  /**
   * Creates the {@link AnalyticsConnector} instance on first use and returns it.
   * If {@code firebaseApp.isDefaultApp()} holds, a handler is subscribed to
   * {@link DataCollectionDefaultChange} events and the default value of the data
   * collection flag is passed to the measurement SDK.
   *
   * @param firebaseApp {@link FirebaseApp} instance
   * @param context {@link Context} instance
   * @param subscriber the subscriber the data collection handler is registered with
   * @return {@link AnalyticsConnectorImpl} instance
   */
  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
    // The arguments are checked on every call, even after the instance exists.
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        // Checked again under the lock so that only one thread creates the instance.
        if (instance == null) {
          // Set default value of the Data Collection Enabled flag.
          Bundle bundle = new Bundle(1);
          // When this does not hold, nothing is subscribed and the bundle stays empty.
          if (firebaseApp.isDefaultApp()) {
            subscriber.subscribe(
                DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  // Runs on the publishing thread (Runnable::run) and reaches the measurement SDK
                  // through the stored singleton.
                  boolean enabled = event.getPayload().enabled;
                  ((AnalyticsConnectorImpl) AnalyticsConnectorImpl.getInstance()).appMeasurement
                      .setMeasurementEnabled(enabled);
                });
            bundle.putBoolean(
                "dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          instance =
              new AnalyticsConnectorImpl(
                  U0_2.g(context, null, null, null, bundle).w());
        }
      }
    }
    return instance;
  }

  private static AnalyticsConnector getInstance() {
    return instance;
  }

  private boolean hasListener(String origin) {
    return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
  }

  @Override
  public AnalyticsConnectorHandle registerListener(
      String origin, AnalyticsConnectorListener listener) {
    Preconditions.checkNotNull(listener);
    if (!c_2.g(origin)) {
      return null;
    }
    // Only one listener per origin. A second registration returns null and keeps the first.
    if (hasListener(origin)) {
      return null;
    }
    Object listenerImpl;

    MeasurementSdk appMeasurement = this.appMeasurement;
    // Only "fiam" and "clx" get a listener. Any other origin registers nothing and returns null.
    listenerImpl = "fiam".equals(origin) ? new com.google.firebase.analytics.connector.internal.b_2(appMeasurement, listener) : "clx".equals(origin) ? new com.google.firebase.analytics.connector.internal.d_2(appMeasurement, listener) : null;

    if (listenerImpl != null) {
      listeners.put(origin, listenerImpl);
      return new AnalyticsConnectorHandle() {};
    }
    return null;
  }

  @Override
  public void logEvent(
      String origin, String name, Bundle params) {
    // Replaced with an empty bundle so the checks below never receive null.
    if (params == null) {
      params = new Bundle();
    }
    // A failed check drops the event silently. Nothing is logged.
    if (!c_2.g(origin)) {
      return;
    }
    if (!c_2.c(name, params)) {
      return;
    }
    if (!c_2.e(origin, name, params)) {
      return;
    }
    // Safe to dereference params.
    c_2.b(origin, name, params);
    appMeasurement.logEvent(origin, name, params);
  }

  @Override
  public void setUserProperty(
      String origin, String name, Object value) {
    if (!c_2.g(origin)) {
      return;
    }
    if (!c_2.d(origin, name)) {
      return;
    }
    appMeasurement.setUserProperty(origin, name, value);
  }
}
