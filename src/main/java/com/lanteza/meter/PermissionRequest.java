/*
 * Base for asking the user for a set of runtime permissions through MeterActivity.
 * requestPermissions finds which listed permissions are still missing, shows an explanatory dialog
 * first when the platform says a rationale is due, and otherwise asks directly. The activity's
 * answer arrives in onRequestPermissionsResult, which calls onPermissionsGranted only when none
 * was refused. Once a request is finished, PermissionDispatcher.runNextPending is called.
 */
package com.lanteza.meter;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

abstract class PermissionRequest
{
	private boolean requesting;

	void onPermissionsGranted()
	{
	}

	boolean isRequesting()
	{
		return requesting;
	}

	/**
	 * Assumes grantResults matches permissions index for index. Example: one granted and one
	 * denied leaves allGranted false, so onPermissionsGranted is skipped, but the next pending
	 * request still runs.
	 */
	void onRequestPermissionsResult(String[] permissions, int[] grantResults)
	{
		int count = permissions.length;
		boolean allGranted = true;
		for (int index = 0; index < count; ++index)
		{
			String s = permissions[index];
			int result = grantResults[index];
			if (result == PackageManager.PERMISSION_GRANTED)
			{
				ApplicationLog.logFormatted("AndroidPermission granted", "%s", s);
				continue;
			}
			if (result == PackageManager.PERMISSION_DENIED)
			{
				ApplicationLog.logFormatted("AndroidPermission denied", "%s", s);
			}
			allGranted = false;
		}
		if (allGranted)
		{
			onPermissionsGranted();
		}
		PermissionDispatcher.runNextPending();
	}

	/**
	 * From this call on canRequest returns false; no method of this class clears the flag.
	 */
	void requestPermissions()
	{
		requesting = true;
		MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
		{
			@Override
			void runOn(MeterActivity meterActivity)
			{
				ArrayList<String> arrayList = new ArrayList<String>();
				for (String string : (ArrayList<String>) PermissionRequest.this.getPermissions())
				{
					if (ContextCompat.checkSelfPermission(meterActivity, string) == PackageManager.PERMISSION_GRANTED)
						continue;
					arrayList.add(string);
				}
				// With nothing missing, this counts as granted at once and moves the dispatcher on
				// without a system prompt.
				if (!arrayList.isEmpty())
				{
					final String[] permissions = arrayList.toArray(new String[0]);
					for (String string : permissions)
					{
						// The first permission needing a rationale shows one dialog and returns;
						// pressing OK then requests every missing permission, not only that one.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(meterActivity, string))
							continue;
						// Explain first, then ask once the user confirms.
						FadingAlertDialog fadingAlertDialog = new FadingAlertDialog(meterActivity);
						fadingAlertDialog.setTitle(PermissionRequest.this.getTitle());
						fadingAlertDialog.setMessage(PermissionRequest.this.getMessage());
						fadingAlertDialog.setPositiveButton(AppUtils.localize("OK"));
						fadingAlertDialog.setListener(new FadingAlertDialog.DialogListener()
						{
							@Override
							void onPositive()
							{
								MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
								{
									@Override
									void runOn(MeterActivity meterActivity)
									{
										ActivityCompat.requestPermissions(meterActivity, permissions, 0);
									}
								});
							}
						});
						fadingAlertDialog.show();
						return;
					}
					ActivityCompat.requestPermissions(meterActivity, permissions, 0);
				} else
				{
					PermissionRequest.this.onPermissionsGranted();
					PermissionDispatcher.runNextPending();
				}
			}
		});
	}

	boolean canRequest()
	{
		return !requesting;
	}

	abstract ArrayList getPermissions();

	abstract String getMessage();

	abstract String getTitle();
}
