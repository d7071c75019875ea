/*
 * Holds static maintenance state: a task queue, a holder for the progress dialog, and lists of
 * pending dialogs and items. initMaintenance must run before showMaintenanceIfNeeded or
 * clearMaintenance, which read the list and holder it creates. When items are pending, a progress
 * dialog is posted to the activity, and its completion calls resumeMaintenance.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

abstract class MaintenanceManager
{

	private static DelayedTaskQueue worker;

	private static MaintenanceDialogHolder dialogState;
	private static ArrayList pendingDialogs;
	private static ArrayList pendingItems;
	
	
	static void resumeMaintenance()
	{
		showFirstPending();
	}

	static void initMaintenance()
	{
		ApplicationLog.logDebug("Maintenance init");
		pendingDialogs = new ArrayList();
		worker = new DelayedTaskQueue();
		dialogState = new MaintenanceDialogHolder();
	}

	static void clearMaintenance()
	{
		pendingDialogs = null;
		pendingItems = null;
		worker = null;

		// The dialog releases its context before the holder is dropped.
		if (dialogState.dialog != null)
		{
			dialogState.dialog.releaseContext();
			dialogState.dialog = null;
		}
		dialogState = null;
	}

	static void showMaintenanceIfNeeded()
	{
		// pendingItems is rebuilt on every call, and the dialog is posted only if the list ends up
		// non-empty.
		pendingItems = new ArrayList();
		Iterator iterator = pendingDialogs.iterator();
		if (iterator.hasNext())
		{
			android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
			throw null;
		}

		if (!pendingItems.isEmpty())
		{
			// create and display a progress dialog
			MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
			{
				@Override
				void runOn(MeterActivity activity)
				{
					dialogState.dialog = new CancellableProgressDialog(activity);
					dialogState.dialog.setTitle(AppUtils.getString("MaintenanceTitle"));
					dialogState.dialog.setMessage(AppUtils.format(AppUtils.getString("MaintenanceMessageFmt"), AppUtils.getVersionName()));
					dialogState.dialog.setListener(new CancellableProgressDialog.ProgressCallback()
					{
						@Override
						void onComplete()
						{
							resumeMaintenance();
						}
					});
					dialogState.dialog.show();
				}
			});
		}
	}

	private static void showFirstPending()
	{
		android.support.v4.media.session.UnimplementedTypeCast.cast(pendingItems.get(0));
		throw null;
	}

	/**
	 * Gives the posted action and clearMaintenance one shared slot for the current dialog.
	 */
	private final static class MaintenanceDialogHolder
	{
		private CancellableProgressDialog dialog;
	}
}
