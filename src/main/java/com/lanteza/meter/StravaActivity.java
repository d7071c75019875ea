/*
 * Builds a grouped settings table for the Strava integration. rebuildRows fills rowModel with
 * numeric row kinds and localized labels, and the table callbacks turn each (row, col) into a kind
 * through indexOfPair so that getCell and onCellSelected can switch on it. Every change made
 * through a toggle, picker or connect/disconnect dialog is written to StravaIntegration or
 * AppPropertiesStore, after which the rows and grid view are rebuilt. onContentReady must run
 * before getCell renders kinds 4 or 5, because it creates the option lists they read. The login
 * listener subscribed there is removed again in onDestroy.
 */
package com.lanteza.meter;

public final class StravaActivity extends BaseChartScreen
{
    /**
     * Replaced as a whole by each rebuildRows call and set to null in onDestroy; every table
     * callback reads it.
     */
    private MarkerTable rowModel;
    /**
     * Ids are PermissionPolicy values, so one list serves both the detail label lookup and the
     * picker dialog.
     */
    private OptionList uploadChoices;
    /**
     * Ids are UploadFormat codes, used for the detail label and the format picker in the same way.
     */
    private OptionList formatChoices;
    /**
     * Cancelled and cleared in onDestroy when it is set.
     */
    private StravaIntegration account;
    /**
     * Kept so onDestroy can unsubscribe the exact instance registered in onContentReady.
     */
    private NotificationListener loginListener;

    /**
     * Runs from the callback passed to requestAdLoad in onResumeState.
     */
    private void refreshAccount()
    {
        StravaIntegration.handleOpenUrl();
    }

    /**
     * Kinds used: 0 connect, 1 disconnect, 3 enable switch, 4 post-activity upload policy, 5
     * upload format, 6 app-brand switch. Exactly one of 0 or 1 is present, depending on whether an
     * access token exists.
     */
    private void rebuildRows()
    {
        rowModel = MarkerTable.create();
        // Opens the first group; getTitle gives a header only to the group whose markerOrder is 0.
        rowModel.addMarkerAt(0);

        if (StravaIntegration.hasAccessToken())
        {
            rowModel.addValue(1, AppUtils.getLocalizedText("StravaDisconnect"));
        }
        else
        {
            rowModel.addValue(0, AppUtils.getLocalizedText("StravaConnect"));
        }

        rowModel.addValue(3, AppUtils.getLocalizedText("TabStrava"));
        // Starts a second group, holding kinds 4, 5 and 6.
        rowModel.addMarker();
        rowModel.addValue(4, AppUtils.getLocalizedText("Done"));

        rowModel.addValue(5, AppUtils.getLocalizedText("StravaUploadFormat"));

        // The localized template receives the app name, so the label carries the app's own name.
        String rowTitle = AppUtils.getLocalizedText("StravaIncludeAppBrandFmt");
        String appTag = AppUtils.getAppName();
        rowModel.addValue(6, AppUtils.formatString(rowTitle, appTag));
    }

    /**
     * Called by the login listener; does the same two steps as updateLaunchState and the change
     * handlers.
     */
    private void reloadRows()
    {
        this.rebuildRows();
        TableView.rebuildIfPresent(this.getGridView());
    }

    @Override
    final int getCellKind(int row, int col)
    {
        return rowModel.indexOfPair(row, col);
    }

    /**
     * Returns null for every section except the first, and for the first too while canUpload is
     * false. A non-null result is "connected as" text filled in with the current username.
     */
    @Override
    final String getTitle(int row)
    {
        String sectionTitle = null;

        if (0 == rowModel.markerOrder(row))
        {
            if (StravaIntegration.canUpload())
            {
                final String template = AppUtils.getLocalizedText("StravaConnectedAsFmt");
                final String username = StravaIntegration.getUsername();
                sectionTitle = AppUtils.formatString(template, username);
            }
        }

        return sectionTitle;
    }

    @Override
    final void onContentReady()
    {
        // The superclass setup runs first, so that getGridView is ready before its style is
        // changed.
        super.onContentReady();
        this.getGridView().setStyle(TableView.TableStyle.Grouped);

        uploadChoices = OptionList.create();
        // The ids come from the policy values, so textById(getDoneUpload().getValue()) finds the
        // matching label.
        uploadChoices.addText(PermissionPolicy.Never.getValue(), AppUtils.getLocalizedText("StravaDoneUploadNever"));
        uploadChoices.addText(PermissionPolicy.Prompt.getValue(), AppUtils.getLocalizedText("StravaDoneUploadPrompt"));
        uploadChoices.addText(PermissionPolicy.Always.getValue(), AppUtils.getLocalizedText("StravaDoneUploadAlways"));

        formatChoices = OptionList.create();
        // These format labels are literal strings and are not localized.
        formatChoices.addText(UploadFormat.FIT.getCode(), "FIT");
        formatChoices.addText(UploadFormat.GPX.getCode(), "GPX");
        formatChoices.addText(UploadFormat.TCX.getCode(), "TCX");

        this.setTitle(AppUtils.getLocalizedText("TabStrava"));

        loginListener = new NotificationListener()
        {
            @Override
            public void onNotification(String name, Object payload)
            {
                // Only the login notification triggers a reload; any other name is ignored.
                switch (name)
                {
                    case "StravaLoggedInNotification":
                    {
                        reloadRows();
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // Paired with unsubscribeAll in onDestroy; without that call the listener would outlive
        // the screen.
        EventHub.subscribe("StravaLoggedInNotification", loginListener);
    }

    @Override
    final void onResumeState()
    {
        super.onResumeState();
        // refreshAccount is not called directly; it runs inside the DoneCallback handed to
        // requestAdLoad.
        this.requestAdLoad(0.1, new AsyncRunner.DoneCallback()
        {
            @Override
            void onResult(Object arg)
            {
                refreshAccount();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // After the superclass teardown, the listener, models and account are released so that no
        // later callback touches them.
        super.onDestroy();

        if (loginListener != null)
        {
            EventHub.unsubscribeAll(loginListener);
            loginListener = null;
        }

        rowModel = null;
        uploadChoices = null;
        formatChoices = null;

        if (account != null)
        {
            account.cancel();
            account = null;
        }
    }

    @Override
    final void updateLaunchState()
    {
        super.updateLaunchState();
        rebuildRows();
        TableView.rebuildIfPresent(this.getGridView());
    }

    @Override
    final TableViewCell getCell(int row, int col, TableViewCell cell)
    {
        // The kind is computed before the null check because both the new-cell styling and the
        // per-kind content depend on it.
        int kind = rowModel.indexOfPair(row, col);

        if (null == cell)
        {
            // Styling is applied only when a cell is created. Tappable kinds 0, 1, 4 and 5 get
            // blue selection and a disclosure indicator; the rest, such as the switch rows 3 and
            // 6, get neither.
            switch (kind)
            {

                case 0:
                case 1:
                case 4:
                case 5:
                {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                }
                default:
                {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
                }
            }
        }

        // Every kind gets its label here, and kind 0 clears it again further down.
        cell.setText(rowModel.findText(row, col));

        switch (kind)
        {
            case 3:
            {
                boolean enabled = StravaIntegration.isStravaEnabled();
                CheckableSwitch.OnToggleListener sink = new CheckableSwitch.OnToggleListener()
                {
                    @Override
                    final boolean onToggle(CheckableSwitch control, boolean isOn)
                    {
                        // Changing the enable flag triggers a rebuild so that the other rows
                        // reflect the new state.
                        StravaIntegration.setStravaEnabled(isOn);
                        rebuildRows();
                        TableView.rebuildIfPresent(getGridView());
                        return true;
                    }
                };
                cell.createAccessoryControl(enabled, sink);
                break;
            }

            case 4:
            {
                // The current policy value selects its label, for example
                // PermissionPolicy.Prompt's value maps to the StravaDoneUploadPrompt text.
                int state = StravaIntegration.getDoneUpload().getValue();
                CharSequence doneLabel = uploadChoices.textById(state);
                cell.setDetailText(doneLabel);
                break;
            }

            case 5:
            {
                int fmt = StravaIntegration.getUploadFormat().getCode();
                CharSequence fmtLabel = formatChoices.textById(fmt);
                cell.setDetailText(fmtLabel);
                break;
            }

            case 6:
            {
                boolean on = AppPropertiesStore.isStravaIncludeAppBrand();

                CheckableSwitch.OnToggleListener sink = new CheckableSwitch.OnToggleListener()
                {
                    @Override
                    final boolean onToggle(CheckableSwitch control, boolean isOn)
                    {
                        // Only the stored preference changes; no rebuild follows because no other
                        // row depends on it.
                        AppPropertiesStore.setStravaIncludeAppBrand(isOn);
                        return true;
                    }
                };
                cell.createAccessoryControl(on, sink);
                break;
            }

            case 0:
            {
                // The connect row shows the button image in place of its label text.
                cell.setText(null);
                cell.setImage(AppUtils.loadImage("btn_strava_connectwith_orange.png"));
                break;
            }

            default:
                break;
        }

        return cell;
    }

    @Override
    final void onCellSelected(int row, int col, TableViewCell cell)
    {
        // Only kinds 0, 1, 4 and 5 react to selection; the switch rows act through their accessory
        // controls instead.
        int kind = rowModel.indexOfPair(row, col);

        switch (kind)
        {

            case 4:
            {
                ItemPickerDialog dlg = new ItemPickerDialog(this.getThisContext());
                dlg.setTitle(AppUtils.getLocalizedText("Done"));
                dlg.addItems(uploadChoices);
                ItemPickerDialog.ItemListener sink = new ItemPickerDialog.ItemListener()
                {
                    @Override
                    final void onItemSelected(int index)
                    {
                        // The picked index is treated as a policy value, which matches because
                        // uploadChoices uses those values as ids and getSelectedIndex returns the
                        // same value.
                        StravaIntegration.setDoneUpload(PermissionPolicy.fromValue(index));
                        rebuildRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    final Integer getSelectedIndex()
                    {
                        return StravaIntegration.getDoneUpload().getValue();
                    }
                };
                dlg.setListener(sink);
                dlg.show();
                break;
            }

            case 5:
            {
                ItemPickerDialog dlg = new ItemPickerDialog(this.getThisContext());
                dlg.setTitle(AppUtils.getLocalizedText("Done"));
                dlg.addItems(formatChoices);
                ItemPickerDialog.ItemListener sink = new ItemPickerDialog.ItemListener()
                {
                    @Override
                    final void onItemSelected(int index)
                    {
                        // As with the upload policy, the picked index is converted with
                        // UploadFormat.fromCode, in line with the ids in formatChoices.
                        StravaIntegration.setUploadFormat(UploadFormat.fromCode(index));
                        rebuildRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    final Integer getSelectedIndex()
                    {
                        return StravaIntegration.getUploadFormat().getCode();
                    }
                };
                dlg.setListener(sink);
                dlg.show();
                break;
            }

            case 1:
            {
                // In restricted mode the tap is ignored entirely.
                if (AppUtils.isRestrictedMode())
                {
                    break;
                }

                boolean enabled = StravaIntegration.isStravaEnabled();

                if (enabled)
                {
                    ChoiceDialog dlg = new ChoiceDialog(this.getThisContext());
                    dlg.addItem(1, AppUtils.getLocalizedText("StravaDisconnect"));
                    dlg.addItem(2, AppUtils.getLocalizedText("Cancel"));
                    ChoiceDialog.ItemListener sink = new ChoiceDialog.ItemListener()
                    {
                        @Override
                        final void onSelected(int itemID)
                        {
                            // Tokens are cleared only for item 1. The rows are rebuilt for any
                            // choice, including Cancel.
                            if (1 == itemID)
                            {
                                StravaIntegration.clearTokens();
                            }

                            rebuildRows();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    };
                    dlg.setListener(sink);
                    dlg.show();
                    break;
                }

                // Reached only when the integration is disabled; an alert is shown and no dialog
                // offers a choice.
                FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
                alert.setTitle(AppUtils.getLocalizedText("StravaNotEnabledMsg"));
                alert.setPositiveButton(AppUtils.getLocalizedText("OK"));
                alert.show();
                break;
            }

            case 0:
            {
                if (AppUtils.isRestrictedMode())
                {
                    break;
                }

                boolean enabled = StravaIntegration.isStravaEnabled();

                if (enabled)
                {
                    ChoiceDialog dlg = new ChoiceDialog(this.getThisContext());
                    dlg.addItem(0, AppUtils.getLocalizedText("StravaConnect"));
                    dlg.addItem(2, AppUtils.getLocalizedText("Cancel"));
                    ChoiceDialog.ItemListener sink = new ChoiceDialog.ItemListener()
                    {
                        @Override
                        final void onSelected(int itemID)
                        {
                            // Authorization starts only for item 0. The immediate rebuild reflects
                            // the state at that moment, and the login notification triggers a
                            // later reload.
                            if (0 == itemID)
                            {
                                StravaIntegration.startAuthorization(getThisContext());
                            }

                            rebuildRows();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    };
                    dlg.setListener(sink);
                    dlg.show();
                    break;
                }

                FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
                alert.setTitle(AppUtils.getLocalizedText("StravaNotEnabledMsg"));
                alert.setPositiveButton(AppUtils.getLocalizedText("OK"));
                alert.show();
                break;
            }

            default:
                break;
        }
    }

    @Override
    final int getRowCount()
    {
        // Row count, row height and column count all pass straight through to rowModel, so their
        // values depend on how rebuildRows populated it.
        return rowModel.maxOrder();
    }

    @Override
    final int getRowHeight(int atRow)
    {
        return rowModel.countMatching(atRow);
    }

    @Override
    final int getColumnCount()
    {
        return rowModel.size();
    }

    /**
     * Hands StravaActivity.class to the base intent so that callers can open this screen through
     * it.
     */
    static final class StravaActivityRef extends MeterActivity.ActivityIntent
    {
        StravaActivityRef()
        {
            super(StravaActivity.class);
        }
    }
}
