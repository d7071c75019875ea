/*
 * Grouped settings screen for the signed-in user's email, name and picture, plus a delete-account
 * row. buildRows fills a MarkerTable whose kind codes 0–3 drive getCell, onCellSelected and the
 * grid size queries. reloadRows rebuilds the table and grid on launch-state updates and on
 * friend-store notifications. Selecting a row opens a dialog that starts a name, photo or sync
 * request through FriendsStore. Picture choices launch camera or gallery activities whose results
 * return through onActivityResult. The single notification listener subscribed in onContentReady
 * is removed in onDestroy.
 */
package com.lanteza.meter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public final class UserSettingsActivity extends BaseChartScreen {

	/**
	 * One listener serves all five friend-store notification names subscribed in onContentReady.
	 * It is kept so that onDestroy can unsubscribe it from all of them at once.
	 */
	private NotificationListener	settingsListener;
	/**
	 * Row table built by buildRows. It is null until the first build and again after onDestroy, so
	 * every method that reads it relies on buildRows having run first.
	 */
	private MarkerTable			settings;

	/**
	 * Runs when the account-deleted notice is acknowledged. The screen closes only when isModal()
	 * is true; otherwise it stays open.
	 */
	private void finishIfAccountGone() {

		if (isModal()) {

			finish();

		}
	}

	/**
	 * Shown on FriendsDeleteUserNotification. Its OK handler hands over to finishIfAccountGone.
	 */
	private void showAccountDeletedDialog() {

		FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

		dialog.setTitle(AppUtils.localize("AccountDeleted"));
		dialog.setMessage(AppUtils.localize("AccountDeletedMessage"));
		dialog.setPositiveButton(AppUtils.localize("OK"));
		dialog.setListener(new FadingAlertDialog.DialogListener() {

			@Override
			void onPositive() {
				finishIfAccountGone();
			}
		});

		dialog.show();
	}

	/**
	 * Handles FriendsUpdatePictureNotification. The active user's picture is refreshed in
	 * FriendsStore before the rows are rebuilt, so the picture cell reloads after the refresh.
	 */
	private void updatePictureAndReload() {

		FriendsStore.refreshPicture(FriendsStore.getActiveUserKey());

		reloadRows();
	}

	/**
	 * The table is rebuilt first and the grid second, so the grid's queries read the new table.
	 */
	private void reloadRows() {

		buildRows();

		TableView.rebuildIfPresent(getGridView());

	}
	
	private void buildRows() {

		// Replaces the whole table. Rows get kind codes 0 (email), 1 (name) and 2 (picture), then,
		// after a second marker, 3 (delete account). getCell and onCellSelected switch on these
		// codes.
		settings = MarkerTable.create();

		settings.addMarker();
		settings.addValue(0, AppUtils.localize("EmailAddress"));
		settings.addValue(1, AppUtils.localize("RegisterFullName"));
		settings.addValue(2, AppUtils.localize("Picture"));
		settings.addMarker();
		settings.addValue(3, AppUtils.localize("DeleteAccount"));
	}

	/**
	 * The request code returns in onActivityResult, where 1 is read as the camera branch. If no
	 * installed app can handle image capture, only a log line is written and the user sees
	 * nothing.
	 */
	private void startCameraCapture(int requestCode) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (intent.resolveActivity(getPackageManager()) != null) {

			startActivityForResult(intent, requestCode);

		} else {

			ApplicationLog.logPair("UserSettingsActivity startImageCaptureActivity", "no camera app");

		}
	}

	/**
	 * The caller passes request code 2, which onActivityResult reads as the gallery branch and
	 * takes the chosen image from the returned Uri.
	 */
	private void startGalleryPick(int requestCode) {

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, requestCode);
	}
	
	@Override
	int getCellKind(int section, int row) {
		return settings.indexOfPair(section, row);
	}

	@Override
	void onContentReady() {

		super.onContentReady();

		getGridView().setStyle(TableView.TableStyle.Grouped);

		setTitle(AppUtils.localize("SignInSettings"));

		// The listener is created inline, stored in settingsListener and subscribed here to the
		// first name. The four calls below reuse the same instance, so one unsubscribeAll in
		// onDestroy removes all five subscriptions.
		NotificationCenter.subscribe("FriendsListFriendsNotification", settingsListener = new NotificationListener() {

			@Override
			public void onNotification(String notificationName, Object notificationData) {

				// Update, image-download and list notifications only rebuild the rows. Delete
				// shows the notice, and a picture update refreshes the picture before rebuilding.
				switch (notificationName) {
					case "FriendsUpdateUserNotification":
						reloadRows();
						break;
					case "FriendsDownloadImageNotification":
						reloadRows();
						break;
					case "FriendsListFriendsNotification":
						reloadRows();
						break;
					case "FriendsDeleteUserNotification":
						showAccountDeletedDialog();
						break;
					case "FriendsUpdatePictureNotification":
						updatePictureAndReload();
						break;
				}
			}
		});

		NotificationCenter.subscribe("FriendsDeleteUserNotification", settingsListener);
		NotificationCenter.subscribe("FriendsDownloadImageNotification", settingsListener);
		NotificationCenter.subscribe("FriendsUpdatePictureNotification", settingsListener);
		NotificationCenter.subscribe("FriendsUpdateUserNotification", settingsListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or empty result does nothing. Request code 1 comes from the camera path and
		// 2 from the gallery path, matching the picture menu codes in onCellSelected.
		if (resultCode == RESULT_OK && data != null) {

			BaseBundle extras;

			if (requestCode == 1) {

				extras = data.getExtras();

				if (extras != null) {

					// With ACTION_IMAGE_CAPTURE and no output Uri, the camera app returns a small
					// bitmap under the "data" extra. That bitmap is converted to a Drawable and
					// sent as the new picture.
					Bitmap bitmap = (Bitmap)extras.get("data");

					FriendsStore.startPhotoRequest(AppUtils.toDrawable(bitmap), true);

				} else {

					ApplicationLog.logPair("UserSettingsActivity onActivityResult", "camera, no extras");

				}

			} else if (requestCode == 2) {

				Uri uri = data.getData();

				if (uri != null) {

					// try-with-resources closes the stream whether decoding succeeds or throws.
					try (InputStream stream = getContentResolver().openInputStream(uri)) {

						// Any failure to open or read the chosen image lands in the catch below.
						// There it is logged and its message is shown to the user. An image that
						// cannot be decoded is only logged.
						Drawable drawable = Drawable.createFromStream(stream, uri.toString());

						if (drawable != null) {

							FriendsStore.startPhotoRequest(drawable, true);

						} else {

							ApplicationLog.logPair("UserSettingsActivity onActivityResult", "photo library, not an image");

						}

					} catch (Exception exception) {

						ApplicationLog.logFormatted("UserSettingsActivity onActivityResult", "photo library, exception, %s", exception.toString());

						FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

						dialog.setTitle(AppUtils.localize("PicturePhotoLibrary"));
						dialog.setMessage(exception.getLocalizedMessage());
						dialog.setPositiveButton(AppUtils.localize("OK"));

						dialog.show();
					}

				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		// The listener is unsubscribed before the table is cleared, so no notification reaches
		// this screen once it is destroyed.
		if (settingsListener != null) {

			NotificationCenter.unsubscribeAll(settingsListener);

			settingsListener = null;
		}

		settings = null;
		
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// This screen requests only the camera permission, using code 1. A grant therefore starts
		// capture with code 1, and the result lands in the camera branch of onActivityResult. A
		// denial or an empty result array does nothing.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startCameraCapture(requestCode);

		}
	}

	@Override
	void updateLaunchState() {

		super.updateLaunchState();

		reloadRows();

	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {

		int kind, code;

		// kind is computed once and used both to build a new cell and to fill a reused one.
		kind = settings.indexOfPair(section, row);
		
		// Only a newly created cell gets its base style here. The second switch runs on every
		// call, so a reused cell receives the current row's content.
		if (cell == null) {
			
			switch (kind) {
				
				case 0:		// email address
				case 1:		// full name
					cell = new TableViewCell(getThisContext());
					cell.setStyle(TableViewCell.CellStyle.Value1);
					break;
					
				case 2:		// picture
					cell = new TableViewCell(getThisContext());
					cell.setStyle(TableViewCell.CellStyle.Value1);
					break;	
					
				case 3:		// delete account
					cell = new TableViewCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;
					
				default:
					cell = new TableViewCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;
			}
		}

		cell.setText(settings.findText(section, row));

		switch (kind) {

			case 0:
				cell.setDetailText(FriendsStore.getActiveUserId());
				cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
				cell.setAccessoryType(TableViewCell.AccessoryType.None);
				break;

			case 1:			// full name
				cell.setDetailText(FriendsStore.getActiveUserName());
				cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
				cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
				break;

			case 2:								// picture
				// The image is loaded for the active user's key and id with a 16 dp size argument
				// and shown as the accessory inside a 32 by 32 dp frame. When there is no image,
				// the accessory is cleared so a reused cell keeps no earlier picture.
				Drawable drawable = FriendsStore.loadFriendImage(FriendsStore.getActiveUserKey(), FriendsStore.getActiveUserId(), AppUtils.dpToPx(16));

				if (drawable != null) {

					ImageView image = new ImageView(getThisContext());

					image.setImageDrawable(drawable);

					ViewGroup view = new SafeFrameLayout(getThisContext());

					code = AppUtils.dpToPx(32);

					view.addView(image, new FrameLayout.LayoutParams(code, code));

					cell.setAccessoryView(view);

				} else {

					cell.setAccessoryView(null);
				}
				break;

			case 3:			// delete account
				cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
				cell.setTextColor(ThemeColors.actionTextColor);
				cell.setBackgroundColor(ThemeColors.actionBackgroundColor);
				break;

		}

		return cell;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {

		int kind;
		
		kind = settings.indexOfPair(section, row);

		switch (kind) {

			case 1:			// full name
			{
				// Name edit: any text is acceptable, and it is valid only when countNameChars
				// finds at least one character. An accepted result sends {"name": text} through
				// startFriendRequest.
				TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Title);

				dialog.setTitle(settings.findText(section, row));
				dialog.setListener(new TextInputDialog.TextInputCallback() {

					@Override
					boolean isAcceptable(String text) {
						return true;
					}

					@Override
					boolean isValid(String text) {
						return AppUtils.countNameChars(text) > 0;
					}

					@Override
					String getInitialText() {
						return FriendsStore.getActiveUserName();
					}

					@Override
					void onResult(String text, boolean result) {

						if (result) {

							JSONObject settings = new JSONObject();

							try {

								settings.put("name", text);

								FriendsStore.startFriendRequest(settings, true);

							} catch (JSONException exception) {

								// Ignore as this is only writing a value
								// into a new JSONObject instance.

							}
						}
					}
				});
				dialog.show();
			}
			break;

			case 2:
			{
				// Menu codes double as request codes. 3 sends null as the picture, and 2 opens the
				// gallery with request code 2. 1 is listed only when the device reports any camera
				// and opens the camera with code 1. 0 cancels.
				ChoiceDialog dialog = new ChoiceDialog(getThisContext());

				dialog.setItemText(3, AppUtils.localize("PictureDelete"));
				dialog.setItemText(2, AppUtils.localize("PicturePhotoLibrary"));

				if (MeterApplication.getAppPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

					dialog.setItemText(1, AppUtils.localize("PictureCamera"));
				}

				dialog.addItem(0, AppUtils.localize("Cancel"));
				dialog.setListener(new ChoiceDialog.ItemListener() {

					@Override
					void onSelected(int code) {

						if (code == 3) {						// delete

							FriendsStore.startPhotoRequest(null, true);

						} else if (code == 2) {					// photo library

							startGalleryPick(code);
							
						} else if (code == 1) {					// camera

							// Without camera permission, the permission is requested with code 1,
							// and capture continues in onRequestPermissionsResult once it is
							// granted.
							if (ContextCompat.checkSelfPermission(UserSettingsActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

								ActivityCompat.requestPermissions(UserSettingsActivity.this, new String[]{Manifest.permission.CAMERA}, 1);

							} else {

								startCameraCapture(code);

							}
						}
					}
				});
				dialog.show();
			}
			break;

			case 3:
			{
				// Two identical confirmations must both be accepted before
				// FriendsStore.startSyncRequest(true) is called. Cancelling either one ends the
				// flow.
				FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

				dialog.setTitle(AppUtils.localize("DeleteAccount"));
				dialog.setMessage(AppUtils.localize("DeleteAccountMessage"));
				dialog.setNegativeButton(AppUtils.localize("Cancel"));
				dialog.setPositiveButton(AppUtils.localize("OK"));
				dialog.setListener(new FadingAlertDialog.DialogListener() {

					@Override
					void onPositive() {
						FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

						dialog.setTitle(AppUtils.localize("DeleteAccount"));
						dialog.setMessage(AppUtils.localize("DeleteAccountMessage"));
						dialog.setNegativeButton(AppUtils.localize("Cancel"));
						dialog.setPositiveButton(AppUtils.localize("OK"));
						dialog.setListener(new FadingAlertDialog.DialogListener() {

							@Override
							void onPositive() {
								FriendsStore.startSyncRequest(true);
							}
						});
						dialog.show();
					}
				});
				dialog.show();
			}
			break;
		}
	}

	
	/**
	 * All three grid size queries read the current table, so they change together whenever
	 * buildRows runs.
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
	 * Entry that binds UserSettingsActivity's class to MeterActivity.ActivityIntent.
	 */
	static final class SettingsActivityEntry extends MeterActivity.ActivityIntent {

		SettingsActivityEntry() {
			super(UserSettingsActivity.class);
		}
	}
}
