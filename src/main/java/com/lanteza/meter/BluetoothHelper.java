/*
 * Reports whether Bluetooth can be used and asks the user to turn it on, using a BLE feature flag,
 * an adapter and an LE scanner that are looked up lazily and cached in static fields.
 * showBluetoothPrompt starts the system enable request when an adapter exists but is off.
 * Otherwise it shows an error dialog for a missing adapter or for missing BLE support. Each dialog
 * appears at most once per process, and neither appears while alerts are suppressed.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Shared Bluetooth availability helpers. */
abstract class BluetoothHelper {
	/**
	 * Boxed so that null means not yet queried; the first hasBleFeature call fills it.
	 */
	private static Boolean bleFeatureCache;
	/**
	 * Cached only once non-null, so a null adapter from the manager is looked up again on the next
	 * getAdapter call.
	 */
	private static BluetoothAdapter bluetoothAdapter;
	private static BluetoothLeScanner leScanner;

	/**
	 * Set after the dialog is shown and never cleared here, so each error dialog shows at most
	 * once per process.
	 */
	private static boolean bleErrorShown;
	private static boolean bluetoothErrorShown;

	static boolean isBluetoothEnabled() {
		// Without the BLE feature this reports false even if an adapter exists and is on.
		if (!hasBleFeature()) {
			return false;
		}
		BluetoothAdapter bluetoothAdapter = getAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	static void showBluetoothPrompt(Activity activity) {
		if (hasBleFeature()) {
			BluetoothAdapter bluetoothAdapter = getAdapter();
			if (bluetoothAdapter != null) {
				if (!bluetoothAdapter.isEnabled()) {
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The user's answer comes back to the activity under request code 990.
					AppUtils.startActivityForResultSafe(activity, intent, 990, BluetoothAdapter.ACTION_REQUEST_ENABLE);
				}
			}
			else if (!bluetoothErrorShown && !AppUtils.suppressAlerts) {
				// Reached only when BLE is present but the system returned no adapter.
				FadingAlertDialog dialog = new FadingAlertDialog(activity);
				dialog.setTitle(AppUtils.localizedString("DeviceErrorTitle"));
				dialog.setMessage(AppUtils.localizedString("DeviceNoBluetooth"));
				dialog.setPositiveButton(AppUtils.localizedString("OK"));
				dialog.show();
				bluetoothErrorShown = true;
			}
		}
		else if (!bleErrorShown && !AppUtils.suppressAlerts) {
			FadingAlertDialog dialog = new FadingAlertDialog(activity);
			dialog.setTitle(AppUtils.localizedString("DeviceErrorTitle"));
			dialog.setMessage(AppUtils.localizedString("DeviceNoBLE"));
			dialog.setPositiveButton(AppUtils.localizedString("OK"));
			dialog.show();
			bleErrorShown = true;
		}
	}

	static BluetoothAdapter getAdapter() {
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager)MeterApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return bluetoothAdapter;
	}

	static BluetoothLeScanner getLeScanner() {
		if (leScanner == null) {
			// A null scanner is not cached, so later calls try again, for example once Bluetooth
			// has been turned on.
			BluetoothAdapter bluetoothAdapter = getAdapter();
			if (bluetoothAdapter != null) {
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			}
		}
		return leScanner;
	}

	/**
	 * True once the prompt has shown one of its error dialogs in this process.
	 */
	static boolean wasPromptShown() {
		return bleErrorShown || bluetoothErrorShown;
	}

	static boolean hasBleFeature() {
		if (bleFeatureCache == null) {
			bleFeatureCache = MeterApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return bleFeatureCache;
	}
}
