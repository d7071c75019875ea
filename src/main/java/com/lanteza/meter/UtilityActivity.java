/*
 * Grouped support and maintenance screen with upgrade-code entry, a stored support text,
 * diagnostic switches, an optional Bluetooth diagnostics group and four database optimisation
 * options. buildRows fills a MarkerTable whose kind codes drive getCell, onCellSelected and the
 * grid size queries, and updateLaunchState rebuilds it. An upgrade code that arrives before the
 * product catalog is loaded is parked in pendingTicket while the catalog loads. The product-load
 * notifications then provision or drop it. Each optimisation option stores -1, 0 or 1, and -1 is
 * shown as the default taken from RunDataMaintenance.
 */
package com.lanteza.meter;

import org.json.JSONArray;

public final class UtilityActivity extends BaseChartScreen {

	private NotificationListener		settingsListener;
	/**
	 * Device-data logging flag saved when a scan starts and restored when it stops.
	 */
	private boolean						bluetoothWasEnabled;
	private MarkerTable				settings;
	/**
	 * Progress dialog for the vacuum flow. It is released and cleared in the callback after the
	 * vacuum.
	 */
	private CancellableProgressDialog	progressDialog;
	/**
	 * Parsed upgrade code waiting for the product catalog. It is set only when the catalog is not
	 * yet loaded, and it is consumed or dropped by the product-load notifications.
	 */
	private AppState					pendingTicket;

	/**
	 * Reads the stored int for optimisation kinds 7–10. Any other kind gives -1, which
	 * describeOption treats as the default.
	 */
	private int getSupportValue(int kind) {
		switch (kind) {
			case 7:
				return AppPropertiesStore.getCompactDatabase();
			case 8:
				return AppPropertiesStore.getShowCompactDatabase();
			case 9:
				return AppPropertiesStore.getShowCompactWorkoutPath();
			case 10:
				return AppPropertiesStore.getCompactDeletesRecords();
			default:
				return -1;
		}
	}

	/**
	 * Default On/Off for kinds 7–10, taken from RunDataMaintenance and shown when the stored value
	 * is negative. Other kinds report false.
	 */
	private boolean isSupportEnabled(int kind) {

		boolean result;

		switch (kind) {
			case 7:
				result = RunDataMaintenance.isCompactDefault();
				break;
			case 8:
				result = RunDataMaintenance.isRestoreDefault();
				break;
			case 9:
				result = RunDataMaintenance.isRecordsDefault();
				break;
			case 10:
				result = RunDataMaintenance.isDisabledByDefault();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * A failed catalog load discards the parked ticket without provisioning it.
	 */
	private void clearPendingTicket() {
		if (pendingTicket != null) {
			pendingTicket = null;
		}
	}

	/**
	 * A successful catalog load provisions the parked ticket and then clears it, so a second
	 * success notification does nothing.
	 */
	private void provisionPendingTicket() {
		if (pendingTicket != null) {
			provisionAndInstallTicket(pendingTicket);
			pendingTicket = null;
		}
	}

	/**
	 * An already-provisioned product is skipped, so a repeated ticket causes no second provision
	 * and no restart. After provisioning, the app restarts only when requiresRestart reports it
	 * for that product.
	 */
	private void provisionAndInstallTicket(AppState ticket) {

		ProductId productId = ticket.getProductId();

		if (AppState.isProvisioned(productId)) {
			return;
		}

		AppState.provision(ticket);

		if (AppState.requiresRestart(productId)) {
			MeterApplication.restartApp(this, "UtilityActivity provisionAndInstallTicket");
		}
	}

	private void reloadRows() {
		buildRows();
		TableView.rebuildIfPresent(getGridView());
	}

	private void buildRows() {

		// Kinds 0–4 each get their own group. Kinds 5 and 6 appear under a titled group only when
		// checkTier allows sensors and DeviceSubsystem is not enabled. The database group with
		// kinds 7–10 is the one added through addMarkerFor(0, …).
		settings = MarkerTable.create();

		settings.addMarker();
		settings.addValue(0, AppUtils.localize("UpgradeEnterCode"));
		settings.addMarker();
		settings.addValue(1, AppUtils.localize("SettingsSupportKey"));
		settings.addMarker();
		settings.addValue(2, AppUtils.localize("SupportExceptionHandler"));
		settings.addMarker();
		settings.addValue(3, AppUtils.localize("FriendsLabel"));
		settings.addMarker();
		settings.addValue(4, AppUtils.localize("SupportShowID"));

		if (FeatureGate.checkTier(Feature.Sensors) && !DeviceSubsystem.isEnabled()) {
			settings.addMarkerWith(AppUtils.localize("SensorsBluetoothType"));
			settings.addValue(5, AppUtils.localize("SensorsLogDeviceData"));
			settings.addValue(6, AppUtils.localize("SupportBluetoothScan"));
		}

		settings.addMarkerFor(0, AppUtils.localize("SupportDatabase"));
		settings.addValue(7, AppUtils.localize("SupportDatabaseOptimization"));
		settings.addValue(8, AppUtils.localize("SupportShowDatabaseOptimization"));
		settings.addValue(9, AppUtils.localize("SupportShowWorkoutPathOptimization"));
		settings.addValue(10, AppUtils.localize("SupportOptimizeDeletesRecords"));
	}

	private void setSupportValue(int kind, int value) {
		switch (kind) {
			case 7:
				AppPropertiesStore.setCompactDatabase(value);
				break;
			case 8:
				AppPropertiesStore.setShowCompactDatabase(value);
				break;
			case 9:
				AppPropertiesStore.setShowCompactWorkoutPath(value);
				break;
			case 10:
				AppPropertiesStore.setCompactDeletesRecords(value);
				break;
		}
	}

	/**
	 * Saves the current device-data logging flag, forces logging on for the scan, then starts
	 * discovery.
	 */
	private void startBluetoothScan() {
		ApplicationLog.logLine("UtilityActivity startBluetoothScan");
		bluetoothWasEnabled = AppPropertiesStore.isLogDeviceData();
		AppPropertiesStore.setLogDeviceData(true);
		BleManager.startDiscoveryScan();
	}

	/**
	 * Restores the saved logging flag, writes every device BleManager reports into a JSON array
	 * and logs it on a new line, then calls stopStaleDevices.
	 */
	private void stopBluetoothScan() {

		AppPropertiesStore.setLogDeviceData(bluetoothWasEnabled);

		JSONArray devices = new JSONArray();
		BleManager.writeDevicesTo(devices);

		ApplicationLog.logFormatted("UtilityActivity stopBluetoothScan", "\n%s", devices.toString());

		BleManager.stopStaleDevices();
	}

	/**
	 * Example: value 0 gives "Off" and value 1 gives "On". Value -1 for kind 7, with
	 * isCompactDefault() true, gives "Default (On)", all in localized words.
	 */
	private String describeOption(int value, int kind) {
		if (value == 0) {
			return AppUtils.localize("Off");
		}
		if (value > 0) {
			return AppUtils.localize("On");
		}
		return AppUtils.formatText("%s (%s)", AppUtils.localize("Default"), isSupportEnabled(kind) ? AppUtils.localize("On") : AppUtils.localize("Off"));
	}

	@Override
	int getCellKind(int section, int row) {
		return settings.indexOfPair(section, row);
	}

	@Override
	String getTitle(int section) {
		// A section whose markerOrder is 0 gets a title with the database version and the size
		// description; other sections get none.
		return settings.markerOrder(section) == 0 ? AppUtils.formatText("%s %d, %s", AppUtils.localize("Version"), SQLStatement.getDbVersion(), SQLStatement.getDatabaseSizeDescription()) : null;
	}

	@Override
	String getSubtitle(int section) {
		// The subtitle is the value stored with the section's marker, cast to String.
		return (String) settings.getMarkerValue(section);
	}

	@Override
	void onContentReady() {

		super.onContentReady();

		getGridView().setStyle(TableView.TableStyle.Grouped);

		// The listener is created inline and subscribed to the success name, then to the failure
		// name below. onDestroy removes both subscriptions with one unsubscribeAll.
		NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", settingsListener = new NotificationListener() {

			@Override
			public void onNotification(String notificationName, Object notificationData) {

				switch (notificationName) {
					case "ProductLoadProductDataFailedNotification":
						clearPendingTicket();
						break;

					case "ProductLoadProductDataSucceededNotification":
						provisionPendingTicket();
						break;

				}
			}
		});

		NotificationCenter.subscribe("ProductLoadProductDataFailedNotification", settingsListener);

		setTitle(AppUtils.getAppTitle());

	}

	@Override
	void onBeforeCreate() {

		super.onBeforeCreate();

	}

	@Override
	protected void onDestroy() {

		if (settingsListener != null) {

			NotificationCenter.unsubscribeAll(settingsListener);

			settingsListener = null;
		}

		super.onDestroy();
	}

	@Override
	void updateLaunchState() {

		super.updateLaunchState();

		reloadRows();
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {

		final int kind;

		kind = settings.indexOfPair(section, row);

		if (cell == null) {

			// New cells get a base style per kind. The default and kinds 0, 1, 3 and 7–10 become
			// selectable Value1 rows with a disclosure arrow. Kinds 2, 4 and 5 become switch rows
			// that cannot be selected. Kinds 6 and 11 are selectable with an arrow but keep the
			// default cell style.
			switch (kind) {

				case 0:         // upgrade
				case 1:         // input support value
				case 3:         // name label
				case 7:         // compact optimization
				case 8:         // show compact optimization
				case 9:         // show workout path optimization
				case 10:        // deletes records
				default:
					cell = new TableViewCell(getThisContext());
					cell.setStyle(TableViewCell.CellStyle.Value1);
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					break;

				case 2:         // exception handling
				case 4:         // show user ID
				case 5:         // log device data
					cell = new TableViewCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;

				case 6:         // bluetooth scan
				case 11:        // drop unused resources
					cell = new TableViewCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					break;
			}
		}

		cell.setText(settings.findText(section, row));

		// This switch also runs on reused cells, so each kind sets its own detail text or switch
		// on every call.
		switch (kind) {

			case 1:            // input support value

				cell.setDetailText(AppUtils.getStoredText());

				break;

			case 2:            // exception handling

				cell.createAccessoryControl(AppUtils.getSupportFlag(), new CheckableSwitch.OnToggleListener() {

					@Override
					boolean onToggle(CheckableSwitch view, boolean value) {

						// The flag is stored before support is started or stopped.
						AppUtils.setSupportFlag(value);

						if (value) {

							AppUtils.startSupport();

						} else {

							AppUtils.stopSupport();

						}
						return true;
					}
				});
				break;

			case 3:            // name label

				cell.setDetailText(FriendsStore.getLocalLabel());

				break;

			case 4:            // show user ID

				cell.createAccessoryControl(AppUtils.showRunId, new CheckableSwitch.OnToggleListener() {

					@Override
					boolean onToggle(CheckableSwitch view, boolean value) {
						// Updates the in-memory flag and persists it to the support table row with
						// key 1. The statement is stepped once and then closed.
						AppUtils.showRunId = value;
						SQLStatement statement = new SQLStatement("UPDATE support SET showRunID=? WHERE key=1");
						statement.bindBoolean(value);
						statement.step();
						statement.close();
						return true;
					}
				});
				break;

			case 5:            // log device data

				cell.createAccessoryControl(AppPropertiesStore.isLogDeviceData(), new CheckableSwitch.OnToggleListener() {

					@Override
					boolean onToggle(CheckableSwitch view, boolean value) {
						AppPropertiesStore.setLogDeviceData(value);
						return true;
					}
				});
				break;

			case 7:            // compact table
			case 8:            // show compact values
			case 9:            // compact workout path values
			case 10:           // optimize deletes and records
				// Options rows take their title from the table by kind, replacing the text set
				// above, and show the stored value through describeOption.
				cell.setText(settings.getText(kind));
				cell.setDetailText(describeOption(getSupportValue(kind), kind));
				break;

		}

		return cell;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {

		final int kind;

		kind = settings.indexOfPair(section, row);

		switch (kind) {

			case 0:            // upgrade
			{
				InputDialog dialog = new InputDialog(getThisContext(), InputType.ShortMessage);

				dialog.setTitle(settings.findText(section, row));
				dialog.setCallback(new InputDialog.InputCallback() {

					@Override
					boolean isAcceptable(String text) {
						return true;
					}

					@Override
					String getInitialText() {
						return null;
					}

					@Override
					void onSave(String text, boolean result) {

						// A cancelled or empty entry does nothing. Without a network, only the
						// network error is shown.
						if (!result) {
							return;
						}

						if (text.isEmpty()) {
							return;
						}

						if (AppUtils.isNetworkAvailable()) {

							AppState state = AppState.parseCode(text);
							String message = null;

							// An unparseable, expired or duplicate code sets a message that is
							// shown in an alert, and nothing is provisioned. When no message is
							// set, state is non-null, because a null state always sets the failure
							// message.
							if (state != null) {

								if (state.isExpired()) {

									message = AppUtils.localize("UpgradeEnterCodeExpired");

								} else if (state.isDuplicate()) {

									message = AppUtils.localize("UpgradeEnterCodeDuplicate");

								}

							} else {

								message = AppUtils.localize("UpgradeEnterCodeFailed");

							}

							if (message != null) {

								FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

								alert.setTitle(AppUtils.localize("UpgradeEnterCode"));
								alert.setMessage(message);
								alert.setPositiveButton(AppUtils.localize("OK"));
								alert.show();

							} else {

								// With the catalog loaded, the ticket is provisioned now.
								// Otherwise it is parked and a catalog load starts, and the
								// product-load listener finishes or drops it.
								if (ProductCatalog.isLoaded() && state != null) {

									provisionAndInstallTicket(state);

								} else {

									pendingTicket = state;

									ProductCatalog.loadProducts(false);

								}
							}

						} else {

							AppUtils.showNetworkError(getThisContext());

						}
					}
				});
				dialog.show();
			}
			break;

			case 1:            // input support value
			{
				TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Text);

				dialog.setTitle(settings.findText(section, row));
				dialog.setListener(new TextInputDialog.TextInputCallback() {

					@Override
					boolean isAcceptable(String text) {
						return true;
					}

					@Override
					String getInitialText() {
						return AppUtils.getStoredText();
					}

					@Override
					void onResult(String text, boolean result) {

						if (!result) {
							return;
						}

						// Accepted text is stored as entered, including empty text.
						AppUtils.setStoredText(text);
					}
				});
				dialog.show();
			}
			break;


			case 3:           // name label
			{
				TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Title);

				dialog.setTitle(AppUtils.localize("FriendsLabel"));
				dialog.setTransform(false);
				dialog.setListener(new TextInputDialog.TextInputCallback() {

					@Override
					void onResult(String text, boolean result) {

						if (!result) {
							return;
						}

						FriendsStore.setLocalLabel(text);

						// Only the edited cell is refreshed, not the whole grid.
						TableView.refreshCellIn(getGridView(), section, row);
					}

					@Override
					String getInitialText() {
						return FriendsStore.getLocalLabel();
					}

					@Override
					boolean isAcceptable(String text) {
						return true;
					}
				});
				dialog.show();
			}
			break;

			case 6:            // bluetooth scan
			{
				FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

				dialog.setTitle(AppUtils.localize("SupportBluetoothScan"));
				dialog.setPositiveButton(AppUtils.localize("Done"));
				dialog.setListener(new FadingAlertDialog.DialogListener() {

					@Override
					void onPositive() {
						stopBluetoothScan();
					}
				});
				// The dialog is shown and the scan starts at once. stopBluetoothScan is called
				// only from the dialog's Done button.
				dialog.show();
				startBluetoothScan();
			}
			break;

			case 7:            // compact table
			case 8:            // show compact values
			case 9:            // compact workout path values
			case 10:           // optimize deletes and records
			{
				ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());

				OptionList items = OptionList.create();

				// The picker items are -1 (labelled as the default with its current On/Off), 0 and
				// 1. getSelectedIndex returns the stored value, so the picker receives the current
				// choice.
				items.addText(-1, describeOption(-1, kind));
				items.addText(0, describeOption(0, kind));
				items.addText(1, describeOption(1, kind));

				dialog.setTitle(settings.getText(kind));
				dialog.addItems(items);
				dialog.setListener(new ItemPickerDialog.ItemListener() {

					@Override
					void onItemSelected(int value) {
						// The choice is stored, and only this cell is refreshed to show the new
						// description.
						setSupportValue(kind, value);
						TableView.refreshCellIn(getGridView(), section, row);
					}

					@Override
					Integer getSelectedIndex() {
						return getSupportValue(kind);
					}
				});
				dialog.show();
			}
			break;

			case 11:       // drop unused resources
			{
				FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

				dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
				dialog.setNegativeButton(AppUtils.localize("Cancel"));
				dialog.setPositiveButton(AppUtils.localize("OK"));
				dialog.setListener(new FadingAlertDialog.DialogListener() {

					@Override
					void onPositive() {

						// beforeStartup runs before the progress dialog and the vacuum, and
						// afterStartup runs after them, inside the callback.
						MeterApplication.beforeStartup();

						progressDialog = new CancellableProgressDialog(getThisContext());

						progressDialog.setTitle(settings.findText(section, row));
						progressDialog.show();

						// The vacuum runs in the callback handed to requestAdLoad with 2.0.
						// Afterwards the progress dialog is released, a grid rebuild is queued
						// through a second requestAdLoad with 1.0, and afterStartup is called.
						requestAdLoad(2.0, new DelayedTaskQueue.Callback() {

							@Override
							void onResult(Object object) {

								SQLStatement.vacuum();

								if (progressDialog != null) {
									progressDialog.releaseContext();
									progressDialog = null;
								}

								requestAdLoad(1.0, new DelayedTaskQueue.Callback() {
									@Override
									void onResult(Object object) {
										TableView.rebuildIfPresent(getGridView());
									}
								});

								MeterApplication.afterStartup();
							}

						});
					}
				});
				dialog.show();
			}
			break;

		}
	}

	/**
	 * The grid size queries read the current table, so they follow each rebuild done by buildRows.
	 */
	@Override
	int getRowCount() {
		return settings.maxOrder();
	}

	@Override
	int getRowHeight(int row) {
		return settings.countMatching(row);
	}

	@Override
	int getColumnCount() {
		return settings.size();
	}

	/**
	 * Entry that binds UtilityActivity's class to MeterActivity.ActivityIntent.
	 */
	static final class UtilityActivityEntry extends MeterActivity.ActivityIntent {

		UtilityActivityEntry() {
			super(UtilityActivity.class);
		}
	}

}
