/*
 * Shows and edits the single registration row (key=1) of the register table as a grouped table,
 * and sends the entered details together with device and launch data as a form-encoded body.
 * updateLaunchState loads the row into fields, builds fieldTable and turns editing on when no
 * address is stored. Cells, selection and the options menu all read the editing flag. Send
 * validates the fields, writes them back with status 0 and hands the body to UploadFile.
 * markRegistrationSucceeded later sets status 1 and records the address, and the static helpers
 * read the same row for other screens.
 */
package com.lanteza.meter;

import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

public final class RegisterActivity extends BaseChartScreen {

   /**
    * The text and switch fields below mirror columns of the register row; edits change only these
    * fields until submitRegistration writes them back.
    */
   private String emailAddr;

   private String firstName;

   private String lastName;

   private boolean emailEveryRun;

   private boolean mapPermitted;

   private boolean receiveNews;

   private boolean registered;

   /**
    * Set when the user confirms the upload notice; onStopState then terminates the app.
    */
   private boolean finishRequested;

   /**
    * Rebuilt by rebuildTable. The value ids 0 to 6 given to addValue come back from indexOfPair as
    * the cell kind that getCell, canSelect and onCellSelected switch on.
    */
   private MarkerTable fieldTable;

   /**
    * Form body assembled by appendParam. sendSupportMessage resets it to an empty string before
    * the first pair, because appendParam calls isEmpty on it.
    */
   private String postData;

   /**
    * True while the fields may be changed; it drives the menu item, the switches' clickability and
    * canSelect.
    */
   private boolean editing;

   /**
    * Adds key=value with the value URL-encoded, preceded by & unless it is the first pair, so
    * three calls give a=1&b=2&c=3; a null value adds nothing.
    */
   private void appendParam(String key, String value) {
      String escaped = AppUtils.urlEncode(value);
      if (value != null) {
         String sep = postData.isEmpty() ? "" : "&";
         postData = postData.concat(AppUtils.format("%s%s=%s", sep, key, escaped));
      }
   }

   private void startEditing() {
      // Does nothing while interaction is blocked, so the screen stays read-only.
      if (AppUtils.isInteractionBlocked()) { return; }
      setEditing(true);
   }

   private void stopEditing() {
      setEditing(false);
   }

   /* package */ static boolean isEmailEveryRun() {
      // Reads emailEveryRun from the single register row key=1.
      SQLStatement statement = new SQLStatement("SELECT emailEveryRun FROM register WHERE key=1");
      statement.step();
      boolean result = statement.columnBoolean();
      statement.close();
      return result;
   }

   /* package */ static String getRegisteredEmail() {
      SQLStatement statement = new SQLStatement("SELECT emailAddr FROM register WHERE key=1");
      statement.step();
      String email = statement.columnString();
      statement.close();
      // Maps an empty stored address to null, so callers only test for null.
      return (email == null || email.isEmpty()) ? null : email;
   }

   /* package */ static String getSubmittedEmail() {
      // Restricted users never get an address.
      if (UserActivity.isRestricted()) {
         return null;
      }
      SQLStatement statement = new SQLStatement("SELECT emailEveryRun, status, emailAddr " +
            "FROM register WHERE key=1");
      statement.step();
      boolean emailEveryRun = statement.columnBoolean();
      boolean statusOk = statement.columnBoolean();
      String emailAddr = statement.columnString();
      statement.close();
      // An address comes back only when emailEveryRun and status are both set and the address is
      // non-empty; in every other case, including a null column, the result is null.
      return (emailEveryRun && statusOk && (emailAddr == null || !emailAddr.isEmpty()))
            ? emailAddr : null;
   }

   /* package */ static void markRegistrationSucceeded() {
      ApplicationLog.logPair("RegisterVC registrationSucceeded", "success");
      // Copies the address as currently stored into regEmailAddr and sets status 1, so
      // sendSupportMessage later reports it as reg-email-addr.
      SQLStatement select = new SQLStatement("SELECT emailAddr FROM register WHERE key=1");
      select.step();
      String emailAddr = select.columnString();
      select.close();
      SQLStatement update = new SQLStatement("UPDATE register SET status=1, regEmailAddr=? WHERE key=1");
      update.bindString(emailAddr);
      update.step();
      update.close();
      Analytics.logRegister();
   }

   private void loadFields() {
      SQLStatement statement = new SQLStatement("SELECT status, emailAddr, firstName, lastName, " +
            "receiveNews, emailEveryRun FROM register WHERE key=1");
      // Column reads follow the SELECT order (status, emailAddr, firstName, lastName, receiveNews,
      // emailEveryRun), so changing one list without the other breaks the mapping.
      statement.step();
      registered = statement.columnBoolean();
      emailAddr = statement.columnString();
      firstName = statement.columnString();
      lastName = statement.columnString();
      receiveNews = statement.columnBoolean();
      emailEveryRun = statement.columnBoolean();
      statement.close();

      // Without the feature tier and with no address, the map option is cleared in memory only.
      // rebuildTable then hides row 3 because mapPermitted and emailEveryRun are both false, and
      // the stored value stays until the next save.
      if (!mapPermitted && emailAddr.isEmpty() && emailEveryRun) {
         emailEveryRun = false;
      }
   }

   private void saveRegistration() {
      // Writes the edited fields and resets status to 0, so the row counts as unregistered until
      // markRegistrationSucceeded sets it again. The bind order must match the placeholders.
      SQLStatement statement = new SQLStatement("UPDATE register SET status=0, emailAddr=?, " +
            "firstName=?, lastName=?, receiveNews=?, emailEveryRun=? WHERE key=1");
      statement.bindString(emailAddr);
      statement.bindString(firstName);
      statement.bindString(lastName);
      statement.bindBoolean(receiveNews);
      statement.bindBoolean(emailEveryRun);
      statement.step();
      statement.close();
      Competitor.reset();
   }

   private void submitRegistration() {
      if (AppUtils.isInteractionBlocked()) { return; }
      String title = null;
      String message = null;
      // All three text fields must be non-empty, and the address must then have an @ followed
      // later by a dot.
      if (emailAddr.isEmpty() || firstName.isEmpty() || lastName.isEmpty()) {
         title = AppUtils.localizedString("RegisterEmptyFieldTitle");
         message = AppUtils.localizedString("RegisterEmptyFieldMessage");
      } else {
         int atCh = emailAddr.indexOf("@");
         int dotCh = emailAddr.lastIndexOf(".");
         if (atCh < 0 || dotCh < 0 || dotCh <= atCh) {
            title = AppUtils.localizedString("RegisterBadEmailTitle");
            message = AppUtils.localizedString("RegisterBadEmailMessage");
         }
      }
      // Any failure shows one alert and leaves editing on, so the user can correct the field.
      if (title != null || message != null) {
         FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
         dialog.setTitle(title);
         dialog.setMessage(message);
         dialog.setPositiveButton(AppUtils.localizedString("OK"));
         dialog.show();
      } else {
         // On success the steps are: persist the fields, leave edit mode, send, then rebuild the
         // table so the upload-log group appears now that an address exists.
         saveRegistration();
         stopEditing();
         sendSupportMessage();
         rebuildTable();
         TableView.rebuildIfPresent(getGridView());
      }
   }

   private void sendSupportMessage() {
      // Start a fresh body; appendParam concatenates onto it.
      postData = "";

      appendParam("email-addr", emailAddr);
      appendParam("first-name", firstName);
      appendParam("last-name", lastName);
      appendParam("receive-news", (receiveNews ? "1" : "0"));

      SQLStatement select = new SQLStatement("SELECT regEmailAddr FROM register WHERE key=1");
      // reg-email-addr is the address of the last successful registration, or an empty string when
      // the query yields no row.
      String registeredEmail = select.step() ? select.columnString() : "";
      select.close();
      appendParam("reg-email-addr", registeredEmail);

      // The same device model is sent under both model and machine.
      String model = AppUtils.getDeviceModel();
      appendParam("model", model);
      appendParam("machine", model);
      appendParam("systemName", AppUtils.getSystemName());
      // systemVersion is the Android SDK_INT API level written as a decimal string.
      appendParam("systemVersion", AppUtils.format("%d", Build.VERSION.SDK_INT));

      appendParam("lang", LanguageManager.getSupportedLanguage());
      appendParam("locale", LanguageManager.getLocaleString());

      appendParam("product", AppUtils.getProductName());
      appendParam("appVersion", AppUtils.getAppVersion());
      appendParam("appBuildNumber", AppUtils.getAppBuildNumber());

      // Launch counters come from row key=1 of the meter table, with one query for each counter.
      SQLStatement appLaunchStatement = new SQLStatement("SELECT appLaunchCount FROM meter WHERE key=1");
      appLaunchStatement.step();
      int appLaunchCount = appLaunchStatement.columnInt();
      appLaunchStatement.close();
      appendParam("appLaunchCount", AppUtils.format("%d", appLaunchCount));

      SQLStatement iPhoneLaunchStatement = new SQLStatement("SELECT iPhoneAppLaunchCount " +
            "FROM meter WHERE key=1");
      iPhoneLaunchStatement.step();
      int iPhoneAppLaunchCount = iPhoneLaunchStatement.columnInt();
      iPhoneLaunchStatement.close();
      appendParam("iPhoneAppLaunchCount", AppUtils.format("%d", iPhoneAppLaunchCount));

      SQLStatement iPadLaunchStatement = new SQLStatement("SELECT iPadAppLaunchCount FROM meter WHERE key=1");
      iPadLaunchStatement.step();
      int iPadAppLaunchCount = iPadLaunchStatement.columnInt();
      iPadLaunchStatement.close();
      appendParam("iPadAppLaunchCount", AppUtils.format("%d", iPadAppLaunchCount));

      // Hands the finished body to UploadFile and then calls resumeAll before showing the
      // confirmation.
      UploadFile.sendRegister(postData);
      UploadFile.resumeAll();

      String message = AppUtils.format(AppUtils.localizedString("RegisterSendMessageFmt"),
            AppUtils.getAppName());
      FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
      dialog.setTitle(AppUtils.localizedString("RegisterSendTitle"));
      dialog.setMessage(message);
      dialog.setPositiveButton(AppUtils.localizedString("OK"));
      dialog.show();

      rebuildTable();
      TableView.rebuildIfPresent(getGridView());
   }

   private void rebuildTable() {
      // Builds up to three groups, each started by addMarker: the fields, an upload-log button
      // that appears only once an address is entered, and the support ID.
      fieldTable = MarkerTable.create();
      fieldTable.addMarker();
      fieldTable.addValue(0, AppUtils.localizedString("RegisterEmail"));
      fieldTable.addValue(1, AppUtils.localizedString("RegisterFirstName"));
      fieldTable.addValue(2, AppUtils.localizedString("RegisterLastName"));
      // The map row appears when the tier allows it or when the option is already on, so an
      // existing setting stays visible.
      if (mapPermitted || emailEveryRun) {
         fieldTable.addValue(3, AppUtils.localizedString("RegisterReceiveMap"));
      }
      fieldTable.addValue(4, AppUtils.localizedString("RegisterReceiveNews"));

      if (!emailAddr.isEmpty()) {
         fieldTable.addMarker();
         fieldTable.addValue(5, AppUtils.localizedString("RegisterUploadButton"));
      }
      fieldTable.addMarker();
      fieldTable.addValue(6, AppUtils.localizedString("SupportIDShort"));
   }

   private void setEditing(boolean flag) {
      // Every mode change refreshes the menu and the table, so Send/Edit and switch clickability
      // follow the flag.
      editing = flag;
      invalidateOptionsMenu();
      rebuildTable();
      TableView.rebuildIfPresent(getGridView());
   }

    @Override
   int getCellKind(int tag, int row) {
      // The cell kind is the value id stored in fieldTable for this tag and row.
      return fieldTable.indexOfPair(tag, row);
   }

    @Override
   int getColumnCount() {
      // All grid dimensions come from fieldTable, so they change only after rebuildTable.
      return fieldTable.size();
   }

    @Override
   int getRowCount() {
      return fieldTable.maxOrder();
   }

    @Override
   int getRowHeight(int tag) {
      return fieldTable.countMatching(tag);
   }

    @Override
   TableViewCell getCell(int tag, int row, TableViewCell reuseCell) {
      TableViewCell cell;
      int kind = fieldTable.indexOfPair(tag, row);
      // A style is chosen only for new cells; a reused cell keeps the style it was created with.
      if (reuseCell != null) {
         cell = reuseCell;
      } else {
         switch (kind) {
            case 0:
            case 1:
            case 2:
               cell = new TableViewCell(getThisContext());
               cell.setStyle(TableViewCell.CellStyle.Value1);
               break;
            case 3:
            case 4:
               cell = new TableViewCell(getThisContext());
               cell.setStyle(TableViewCell.CellStyle.Subtitle);
               break;
            case 5:
               cell = new TableViewCell(getThisContext());
               break;
            case 6:
               cell = new TableViewCell(getThisContext());
               cell.setStyle(TableViewCell.CellStyle.Value1);
               break;
            default:
               cell = new TableViewCell(getThisContext());
               break;
         }
      }

      // Every kind gets its label from the table and no highlight; case 5 below overrides the
      // highlight.
      cell.setText(fieldTable.findText(tag, row));
      cell.setSelectionStyle(TableViewCell.SelectionStyle.None);

      switch (kind) {
         case 0:
            cell.setDetailText(emailAddr);
            break;
         case 1:
            cell.setDetailText(firstName);
            break;
         case 2:
            cell.setDetailText(lastName);
            break;
         case 3:
            // The switch writes straight into emailEveryRun, and only Send saves the change. It
            // can be toggled only while editing.
            CheckableSwitch emailEveryRunSwitch = cell.createAccessoryControl(emailEveryRun,
                  new CheckableSwitch.OnToggleListener() {
               @Override
               /* package */ boolean onToggle(CheckableSwitch checkable, boolean flag) {
                  emailEveryRun = flag;
                  return true;
               }
            });
            emailEveryRunSwitch.setClickable(editing);
            // The detail text is a string localized for the default activity type.
            String format = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType())
                  .localize("RegisterReceiveMapEvery%s");
            cell.setDetailText(format);
            break;
         case 4:
            CheckableSwitch receiveNewsSwitch = cell.createAccessoryControl(receiveNews,
                  new CheckableSwitch.OnToggleListener() {
               @Override
               /* package */ boolean onToggle(CheckableSwitch checkable, boolean flag) {
                  receiveNews = flag;
                  return true;
               }
            });
            receiveNewsSwitch.setClickable(editing);
            break;
         case 5:
            // The upload button is centred and highlights when tapped, unlike the other rows.
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            break;
         case 6:
            cell.setDetailText(AppUtils.supportId);
            break;
         default:
            break;
      }
      return cell;
   }

    @Override
   boolean canSelect(int tag, int row) {
      int index = fieldTable.indexOfPair(tag, row);
      // Kinds 0 to 4 are selectable only while editing; the upload button and the support ID are
      // always selectable.
      return (index != 0 && index != 1 && index != 2 && index != 3 && index != 4) || editing;
   }

    @Override
   void onCellSelected(final int tag, final int row, TableViewCell cell) {
      int kind = fieldTable.indexOfPair(tag, row);
      switch (kind) {
         case 0: {
            // Each text dialog starts from the current field and accepts any text. On confirm it
            // stores the result and redraws only that cell; when the flag is false nothing
            // changes.
            TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.EmailAddress);
            dialog.setTitle(fieldTable.findText(tag, row));
            dialog.setListener(new TextInputDialog.TextInputCallback() {
               @Override
               /* package */ boolean isAcceptable(String text) {
                  return true;
               }

               @Override
               /* package */ String getInitialText() {
                  return emailAddr;
               }

               @Override
               /* package */ void onResult(String result, boolean flag) {
                  if (!flag) { return; }
                  emailAddr = result;
                  TableView.refreshCellIn(getGridView(), tag, row);
               }
            });
            dialog.show();
            break;
         }
         case 1: {
            TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.PersonName);
            dialog.setTitle(fieldTable.findText(tag, row));
            dialog.setListener(new TextInputDialog.TextInputCallback() {
               @Override
               /* package */ boolean isAcceptable(String text) {
                  return true;
               }

               @Override
               /* package */ String getInitialText() {
                  return firstName;
               }

               @Override
               /* package */ void onResult(String result, boolean flag) {
                  if (!flag) { return; }
                  firstName = result;
                  TableView.refreshCellIn(getGridView(), tag, row);
               }
            });
            dialog.show();
            break;
         }
         case 2: {
            TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.PersonName);
            dialog.setTitle(fieldTable.findText(tag, row));
            dialog.setListener(new TextInputDialog.TextInputCallback() {
               @Override
               /* package */ boolean isAcceptable(String text) {
                  return true;
               }

               @Override
               /* package */ String getInitialText() {
                  return lastName;
               }

               @Override
               /* package */ void onResult(String result, boolean flag) {
                  if (!flag) { return; }
                  lastName = result;
                  TableView.refreshCellIn(getGridView(), tag, row);
               }
            });
            dialog.show();
            break;
         }
         case 5: {
            // The upload asks for confirmation first, then calls UploadFile for the app log,
            // logcat and database before showing a notice.
            if (AppUtils.isInteractionBlocked()) { break; }
            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
            dialog.setTitle(AppUtils.localizedString("RegisterUploadButton"));
            dialog.setMessage(AppUtils.localizedString("RegisterUploadAlertMessage"));
            dialog.setNegativeButton(AppUtils.localizedString("Cancel"));
            dialog.setPositiveButton(AppUtils.localizedString("OK"));
            dialog.setListener(new FadingAlertDialog.DialogListener() {
               @Override
               /* package */ void onPositive() {
                  UploadFile.sendAppLog(true, false, 1, 3);
                  UploadFile.sendLogcat(true, false, 2, 3);
                  UploadFile.sendDatabase(true, 3, 3);

                  String message = AppUtils.format(AppUtils.localizedString("SupportUploadMessageFmt"),
                        AppUtils.getAppName());
                  FadingAlertDialog messageDialog = new FadingAlertDialog(getThisContext());
                  messageDialog.setTitle(AppUtils.localizedString("RegisterUploadButton"));
                  messageDialog.setMessage(message);
                  messageDialog.setPositiveButton(AppUtils.localizedString("OK"));
                  messageDialog.setListener(new FadingAlertDialog.DialogListener() {
                     @Override
                     /* package */ void onPositive() {
                        // OK finishes every activity of the task and flags finishRequested, so
                        // onStopState terminates the app once this activity stops.
                        finishAffinity();
                        finishRequested = true;
                     }
                  });
                  messageDialog.show();
               }
            });
            dialog.show();
            break;
         }
         case 6: {
            TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Text);
            dialog.setTitle(fieldTable.findText(tag, row));
            dialog.setListener(new TextInputDialog.TextInputCallback() {
               @Override
               /* package */ boolean isAcceptable(String text) {
                  return true;
               }

               @Override
               /* package */ String getInitialText() {
                  return AppUtils.supportId;
               }

               @Override
               /* package */ void onResult(String result, boolean flag) {
                  if (!flag) { return; }
                  // The support ID is read-only: any changed value only brings up an alert, and
                  // AppUtils.supportId stays as it was.
                  if (!result.equals(AppUtils.supportId)) {
                     FadingAlertDialog messageDialog = new FadingAlertDialog(getThisContext());
                     messageDialog.setTitle(AppUtils.localizedString("CannotChangeSupportIDTitle"));
                     messageDialog.setMessage(AppUtils.localizedString("CannotChangeSupportIDMessage"));
                     messageDialog.setPositiveButton(AppUtils.localizedString("OK"));
                     messageDialog.show();
                  }
               }
            });
            dialog.show();
            break;
         }
         default:
            break;
      }
   }

    @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // Shows one item, Send while editing and Edit otherwise; setEditing calls
      // invalidateOptionsMenu, so this runs again after each switch.
      if (editing) {
         MenuItem item = menu.add(AppUtils.localizedString("Send"));
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               submitRegistration();
               return true;
            }
         });
      } else {
         MenuItem item = menu.add(AppUtils.localizedString("Edit"));
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               startEditing();
               return true;
            }
         });
      }
      return true;
   }

    @Override
   /* package */ void updateLaunchState() {
      super.updateLaunchState();
      loadFields();
      rebuildTable();
      // Editing starts on only when no address is stored, so a user without one lands directly in
      // the form.
      setEditing(emailAddr.isEmpty());
      TableView.rebuildIfPresent(getGridView());
      invalidateOptionsMenu();
   }

    @Override
   /* package */ void onContentReady() {
      super.onContentReady();
      getGridView().setStyle(TableView.TableStyle.Grouped);
      setTitle(AppUtils.localizedString("RegisterRegister"));
   }

    @Override
   /* package */ void onBeforeCreate() {
      super.onBeforeCreate();
      // Must be set before loadFields runs, because both it and rebuildTable test mapPermitted.
      mapPermitted = FeatureGate.checkTier(Feature.EmailUpdates);
   }

    @Override
   /* package */ void onStopState() {
      super.onStopState();
      // Terminates the app only if the upload notice was confirmed before this stop.
      if (finishRequested) {
         AppUtils.terminateApp();
      }
   }
}
