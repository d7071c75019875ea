/*
 * Shows a two-section settings table for linking an external fitness account and choosing how
 * completed items are sent, with all account work handed to BaseFirmwareHelper. rebuildRows fills
 * a MarkerTable with numbered row kinds, and the table callbacks, getCell and onCellSelected all
 * switch on those same numbers. Each dialog or screen a row opens ends by rebuilding the rows and
 * refreshing the grid, and connect and disconnect notifications from EventHub do the same.
 * onContentReady sets up the option list and subscriptions, onDestroy releases them, and
 * updateLaunchState rebuilds the rows.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;

public final class MyFitnessPalActivity extends BaseChartScreen
{
   static final class MyFitnessPalIntent extends MeterActivity.ActivityIntent
   {
      MyFitnessPalIntent() { super(MyFitnessPalActivity.class); }
   }

   /**
    * The table callbacks are answered from adapter alone, so rebuildRows must have built it before
    * the table asks for rows.
    */
   @Override int getRowHeight(int tableOrder) { return adapter.countMatching(tableOrder); }
   @Override int getRowCount() { return adapter.maxOrder(); }
   @Override int getColumnCount() { return adapter.size(); }
   @Override int getCellKind(int tableOrder, int columnOrder) { return adapter.indexOfPair(tableOrder, columnOrder); }

   @Override TableViewCell getCell(int tableOrder, int columnOrder, TableViewCell cell)
   {
      // The kind numbers tested here are the first arguments rebuildRows passes to addValue: 0
      // connect, 1 disconnect, 3 auto-post switch, 4 send mode, 5 done items, 6 reset.
      final int cellKind = adapter.indexOfPair(tableOrder, columnOrder);

      // If the cell is not already reused, create it brand new
      if (cell == null)
      {
         // Kinds 1, 4 and 5 get a disclosure arrow and a highlight; kind 6 gets a highlight and no
         // accessory; every other kind, including 0 and 3, gets no highlight.
         if (cellKind == 1 || cellKind == 4 || cellKind == 5)
         {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         }
         else if (cellKind == 6)
         {
            cell = new TableViewCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
         }
         else
         {
            cell = new TableViewCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
         }
      }

      // The text and the kind-specific parts below are set on every call, because a reused cell
      // still carries the values of the row it last showed.
      cell.setText(adapter.findText(tableOrder, columnOrder));

      if (cellKind == 3)
      {
         // The switch starts from BaseFirmwareHelper.isEnabled(); toggling it calls setAutoPost
         // with the new status, then rebuilds the rows and the grid.
         cell.createAccessoryControl(BaseFirmwareHelper.isEnabled(), new CheckableSwitch.OnToggleListener()
         {
            @Override boolean onToggle(CheckableSwitch cell, boolean status)
            {
               BaseFirmwareHelper.setAutoPost(status);
               rebuildRows();
               TableView.rebuildIfPresent(getGridView());
               return true;
            }
         });
      }
      else if (cellKind == 4)
      {
         // The detail text is looked up in options by the current send mode's value, the same ids
         // that onContentReady registered.
         cell.setDetailText(options.textById(BaseFirmwareHelper.getSendMode().getValue()));
      }
      else if (cellKind == 6)
      {
         cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
      }

      return cell;
   }

   @Override void onCellSelected(int section, int row, TableViewCell cell)
   {
      final int kind = adapter.indexOfPair(section, row);

      if (kind == 0)
      {
         // Taps on this row are ignored while the app reports busy.
         if (AppUtils.isBusy()) return;

         if (BaseFirmwareHelper.isEnabled())
         {
            // The dialog offers item 0 to connect and item 2 to cancel. The listener rebuilds the
            // rows for either choice, so the row switches to disconnect once isConnected turns
            // true.
            final ChoiceDialog dialog = new ChoiceDialog(getThisContext());
            dialog.setItemText(0, AppUtils.getString("MyFitnessPalConnect"));
            dialog.addItem(2, AppUtils.getString("Cancel"));
            dialog.setListener(new ChoiceDialog.ItemListener()
            {
               @Override void onSelected(int itemId)
               {
                  if (itemId == 0) BaseFirmwareHelper.connect(MyFitnessPalActivity.this);
                  rebuildRows();
                  TableView.rebuildIfPresent(getGridView());
               }
            });
            dialog.show();
         }
         else
         {
            // When the helper is not enabled, only an alert is shown and nothing changes.
            final FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
            alert.setTitle(AppUtils.getString("MyFitnessPalNotEnabledMsg"));
            alert.setPositiveButton(AppUtils.getString("OK"));
            alert.show();
         }
      }
      else if (kind == 1)
      {
         if (AppUtils.isBusy()) return;

         if (BaseFirmwareHelper.isEnabled())
         {
            // Follows the connect row's pattern, with item 1 disconnecting and item 2 cancelling.
            final ChoiceDialog dialog = new ChoiceDialog(getThisContext());
            dialog.setItemText(1, AppUtils.getString("MyFitnessPalDisconnect"));
            dialog.addItem(2, AppUtils.getString("Cancel"));
            dialog.setListener(new ChoiceDialog.ItemListener()
            {
               @Override void onSelected(int itemId)
               {
                  if (itemId == 1) BaseFirmwareHelper.disconnect();
                  rebuildRows();
                  TableView.rebuildIfPresent(getGridView());
               }
            });
            dialog.show();
         }
         else
         {
            final FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
            alert.setTitle(AppUtils.getString("MyFitnessPalNotEnabledMsg"));
            alert.setPositiveButton(AppUtils.getString("OK"));
            alert.show();
         }
      }
      else if (kind == 4)
      {
         final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
         dialog.setTitle(AppUtils.getString("Done"));
         dialog.addItems(options);
         dialog.setListener(new ItemPickerDialog.ItemListener()
         {
            // Picker item ids are PermissionPolicy values, so fromValue maps the choice straight
            // back to a policy; getSelectedIndex marks the current one.
            @Override void onItemSelected(int itemId) { BaseFirmwareHelper.setSendMode(PermissionPolicy.fromValue(itemId)); rebuildRows(); TableView.rebuildIfPresent(getGridView()); }
            @Override Integer getSelectedIndex() { return BaseFirmwareHelper.getSendMode().getValue(); }
         });
         dialog.show();
      }
      else if (kind == 5)
      {
         final MeterActivity.ActivityIntent intent = new MyFitnessPalDoneItemsActivity.MyFitnessPalDoneItemsIntent();
         intent.setModal(true);
         intent.start(getThisContext());
      }
      else if (kind == 6)
      {
         final FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
         alert.setTitle(AppUtils.getString("AreYouSureTitle"));
         alert.setNegativeButton(AppUtils.getString("No"));
         alert.setPositiveButton(AppUtils.getString("Yes"));
         alert.setListener(new FadingAlertDialog.DialogListener()
         {
            @Override void onPositive()
            {
               // After reset only the grid is refreshed; the rows are not rebuilt here, as they
               // are after the other actions.
               BaseFirmwareHelper.reset();
               TableView.rebuildIfPresent(getGridView());
            }
         });
         alert.show();
      }
   }

   /**
    * Both notifications lead to the same rebuild of rows and grid.
    */
   private void onFitnessDisconnected() { rebuildRows(); TableView.rebuildIfPresent(getGridView()); }
   private void onFitnessConnected() { rebuildRows(); TableView.rebuildIfPresent(getGridView()); }

   private void rebuildRows()
   {
      // A new table is made on each call, so rows never pile up across rebuilds. The first section
      // holds one connect-or-disconnect row plus the switch; the second holds rows 4, 5 and 6.
      adapter = MarkerTable.create();
      adapter.addMarkerAt(0);

      if (BaseFirmwareHelper.isConnected())
         adapter.addValue(1, AppUtils.getString("MyFitnessPalDisconnect"));
      else
         adapter.addValue(0, AppUtils.getString("MyFitnessPalConnect"));

      adapter.addValue(3, AppUtils.getString("TabMyFitnessPal"));
      adapter.addMarker();
      adapter.addValue(4, AppUtils.getString("Done"));
      adapter.addValue(5, AppUtils.getString("MyFitnessPalDoneMessage"));
      adapter.addValue(6, AppUtils.getString("FacebookResetAutoPostSettings"));
   }

   @Override String getTitle(int section)
   {
      // Only the section whose marker order is 0 gets a header, and only when the helper has
      // connected info; every other section gets null.
      return adapter.markerOrder(section) == 0 && BaseFirmwareHelper.hasConnectedInfo()
         ? AppUtils.getString("MyFitnessPalConnectedLong")
         : null;
   }

   @Override void onContentReady()
   {
      super.onContentReady();

      getGridView().setStyle(TableView.TableStyle.Grouped);

      // Built here, before any picker or kind-4 cell uses it; its ids are the PermissionPolicy
      // values of Never, Prompt and Always.
      options = OptionList.create();
      options.addText(PermissionPolicy.Never.getValue(), AppUtils.getString("MyFitnessPalDoneSendNever"));
      options.addText(PermissionPolicy.Prompt.getValue(), AppUtils.getString("MyFitnessPalDoneSendPrompt"));
      options.addText(PermissionPolicy.Always.getValue(), AppUtils.getString("MyFitnessPalDoneSendAlways"));

      setTitle(AppUtils.getString("TabMyFitnessPal"));

      // One listener serves both subscriptions and tells them apart by the reason string.
      notificationListener = new NotificationListener()
      {
         @Override public void onNotification(String reason, Object payload)
         {
            if (reason.equals("MyFitnessPalConnectedNotification"))
               onFitnessConnected();
            else if (reason.equals("MyFitnessPalDisconnectedNotification"))
               onFitnessDisconnected();
         }
      };
      EventHub.subscribe("MyFitnessPalConnectedNotification", notificationListener);
      EventHub.subscribe("MyFitnessPalDisconnectedNotification", notificationListener);
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Every result is passed on to BaseFirmwareHelper with its codes; connect was given this
      // activity as its argument.
      BaseFirmwareHelper.handleActivityResult(requestCode, resultCode, data);
   }

   @Override protected void onDestroy()
   {
      super.onDestroy();

      // Unsubscribing stops EventHub from holding this destroyed activity's listener; the null
      // check covers a destroy that happens before onContentReady has run.
      if (notificationListener != null)
      {
         EventHub.unsubscribeAll(notificationListener);
         notificationListener = null;
      }

      adapter = null;
      options = null;
   }

   @Override void updateLaunchState()
   {
      super.updateLaunchState();
      // Rebuilds the rows on each launch-state update, so connection changes made elsewhere show
      // up.
      rebuildRows();
      TableView.rebuildIfPresent(getGridView());
   }

   // private data
   private MarkerTable adapter;
   private OptionList options;
   private NotificationListener notificationListener;
}
