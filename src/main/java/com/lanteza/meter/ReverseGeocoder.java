/*
 * Turns a latitude and longitude into one formatted address string using the platform Geocoder on
 * a background thread, then reports the address or the failure to an AddressListener on the main
 * thread. The listener is read again on the main thread, so clearing it with setListener(null)
 * before the result arrives drops the callback.
 */
package com.lanteza.meter;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;

final class ReverseGeocoder {
    private AddressListener listener;

    void reverseGeocode(final double latitude, final double longitude) {
        // When no listener is set, the lookup is skipped entirely, so a listener must be set
        // before calling this method.
        if (listener == null) {
            return;
        }

        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most one result. getFromLocation blocks, and it can throw, for
                    // example an IOException when the geocoding service cannot be reached.
                    List<Address> addresses = new Geocoder(MeterApplication.getAppContext()).getFromLocation(latitude, longitude, 1);
                    if (AppUtils.hasItems(addresses)) {
                        final String address = AppUtils.formatAddress(addresses.get(0));

                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAddress(ReverseGeocoder.this, address);
                                }
                            }
                        });
                    } else {
                        // When the lookup finds no match, the listener gets a null address instead
                        // of an error.
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAddress(ReverseGeocoder.this, null);
                                }
                            }
                        });
                    }
                } catch (final Exception exception) {
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(ReverseGeocoder.this, exception);
                            }
                        }
                    });
                }
            }
        });
    }

    void setListener(AddressListener listener) {
        this.listener = listener;
    }

    abstract static class AddressListener {
        abstract void onError(ReverseGeocoder reverseGeocoder, Exception exception);

        abstract void onAddress(ReverseGeocoder reverseGeocoder, String address);
    }
}
