/*
 * Builds a weather card that starts with the last stored observation. It follows new observations
 * only while the card is attached: attaching subscribes to success notifications and requests an
 * observation, and detaching unsubscribes. The pane also names itself and writes its identifiers
 * for saving.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stopwatch pane with the current weather. The card shows the last observation and, while it is
 * on screen, follows each new one.
 */
final class WeatherPane extends SettingsPane {

    private WeatherCardView card;
    /** Held here because the card holds its listener weakly. */
    private WeatherCardView.WeatherCardListener cardListener;
    /**
     * One listener instance is kept so that the same object can be subscribed and then
     * unsubscribed.
     */
    private final NotificationListener observationListener = new NotificationListener() {
        @Override
        public void onNotification(String reason, Object payload) {
            // Payloads that are not a WeatherSnapshot, and notifications after the card is gone,
            // are ignored.
            if (card != null && payload instanceof WeatherSnapshot) {
                card.setWeather((WeatherSnapshot) payload);
            }
        }
    };

    @Override
    View createView(Context context, LifecycleFragment parent, FragmentManager fragmentManager) {
        card = new WeatherCardView(context);
        card.setWeather(WeatherManager.getLastObservation());
        cardListener = new WeatherCardView.WeatherCardListener() {
            @Override
            void onCardAttached(WeatherCardView attached) {
                EventHub.subscribe("WeatherObservationSuccessNotification", observationListener);
                WeatherManager.requestObservation(false);
            }

            @Override
            void onCardDetached(WeatherCardView detached) {
                // Removes every subscription of this listener, so repeated attaches cannot leave
                // extra ones behind.
                EventHub.unsubscribeAll(observationListener);
            }
        };
        card.setListener(cardListener);
        return card;
    }

    @Override
    boolean isReady() {
        return true;
    }

    @Override
    String getName() {
        return AppUtils.localize("Weather");
    }

    @Override
    public void writeTo(JsonWriter writer) {
        // The base fields are written first, then the weather tab code together with the pane id.
        super.writeTo(writer);
        writer.put(ScreenTab.Weather.getCode(), "kStopwatchPaneID");
    }

    @Override
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // The key is a non-null literal, so the empty catch is never reached.
            object.put("paneID", "weather");
        } catch (JSONException e) {
            // put throws only on a null key
        }
        return object;
    }
}
