/*
 * Builds and runs a grouped settings screen for spoken announcements. buildSettings fills a
 * MarkerTable with numeric row ids and localized labels, and also builds three OptionLists of mode
 * labels. The table callbacks (counts, getCell, onCellSelected) then look up each row's id with
 * indexOfPair and branch on it. Switch rows read and write Announcements flags directly through
 * toggle listeners. The other rows show the current value as detail text and, when tapped, open an
 * items screen, an option picker or a multi-choice dialog, after which the row is refreshed so
 * getCell redraws it from Announcements.
 */
package com.lanteza.meter;

/**
 * Every table callback below reads settingsTable, which stays null until updateLaunchState has
 * called buildSettings.
 */
public final class AnnouncementsActivity extends BaseChartScreen {

    /**
     * Row ids, not positions: buildSettings stores each id with a label, and getCell and
     * onCellSelected compare against it. The distance-interval row uses SECTION_INTERVAL_ANNOUNCE
     * + 1, id 1, which has no constant of its own.
     */
    private static final int SECTION_INTERVAL_ANNOUNCE = 0;
    private static final int SECTION_ON_DEMAND = 2;
    private static final int SECTION_START_ANNOUNCE = 3;
    private static final int SECTION_END_ANNOUNCE = 4;
    private static final int SECTION_INTERVAL_END_ANNOUNCE = 5;
    private static final int SECTION_SHORTEN_IOS = 7;
    private static final int SECTION_AVOID_IOS9 = 8;
    private static final int SECTION_AWAKEN_BLUETOOTH_AUDIO = 9;
    private static final int SECTION_MARKERS = 11;
    private static final int SECTION_PLAY_ON_PASSING_EVENT = 12;
    private static final int SECTION_TARGET = 13;
    private static final int SECTION_START_STOP = 14;
    private static final int SECTION_HALF_DISTANCE_ANNOUNCE = 15;
    private static final int SECTION_FULL_DISTANCE_ANNOUNCE = 16;
    private static final int SECTION_ANNOUNCEMENTS_ENABLED = 17;

    /**
     * The settings table instance variable
     */
    private MarkerTable settingsTable;

    /**
     * The target option instance variable
     */
    private OptionList targetOptions;

    /**
     * The start-stop option instance variable
     */
    private OptionList startStopOptions;

    /**
     * The Bluetooth Audio option instance variable
     */
    private OptionList bluetoothAudioOptions;


    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Private Methods
    // ────────────────────────────────────────────────────────────────────────────────────────────

    private void buildSettings() {
        // Create the settings table //
        settingsTable = MarkerTable.create();

        // Add Settings //
        {
            // Four groups are built, each opened by addMarker and followed by its rows. The ids
            // are not in numeric order, so a row's place does not tell its kind; for example, the
            // third group holds ids 3, 11, 12, 13, 14, 15 and 16.
            settingsTable.addMarker();
            {
                settingsTable.addValue(SECTION_INTERVAL_ANNOUNCE, AppUtils.localize("AnnouncementsSettingTimeInterval"));
                // Id 1 is written as SECTION_INTERVAL_ANNOUNCE + 1, and getCell and onCellSelected
                // match this same expression for the distance row.
                settingsTable.addValue(SECTION_INTERVAL_ANNOUNCE + 1, AppUtils.localize("AnnouncementsSettingDistanceInterval"));
                settingsTable.addValue(SECTION_END_ANNOUNCE, AppUtils.localize("AnnouncementsSettingEndSplit"));
                settingsTable.addValue(SECTION_INTERVAL_END_ANNOUNCE, AppUtils.localize("AnnouncementsSettingEndInterval"));
            }
            settingsTable.addMarker();
            {
                settingsTable.addValue(SECTION_SHORTEN_IOS, AppUtils.localize("AnnouncementsSettingShorten"));
                // getCell shows this row's switch as the inverse of the audio-ducking flag.
                settingsTable.addValue(SECTION_AVOID_IOS9, AppUtils.localize("AnnouncementsSettingInterruptAudio"));
            }
            settingsTable.addMarker();
            {
                settingsTable.addValue(SECTION_START_ANNOUNCE, AppUtils.localize("AnnouncementsSettingBeginSplit"));
                settingsTable.addValue(SECTION_MARKERS, AppUtils.localize("AnnouncementsSettingBeginInterval"));
                settingsTable.addValue(SECTION_PLAY_ON_PASSING_EVENT, AppUtils.localize("AnnouncementsSettingPassingEvent"));
                settingsTable.addValue(SECTION_TARGET, AppUtils.localize("AnnouncementsSettingTarget"));
                settingsTable.addValue(SECTION_START_STOP, AppUtils.localize("AnnouncementsSettingStartStop"));
                settingsTable.addValue(SECTION_HALF_DISTANCE_ANNOUNCE, AppUtils.localize("AnnouncementsSettingHalfDistance"));
                settingsTable.addValue(SECTION_FULL_DISTANCE_ANNOUNCE, AppUtils.localize("AnnouncementsSettingFullDistance"));
            }
            settingsTable.addMarker();
            {
                // The master on/off switch reuses the screen title's string as its label.
                settingsTable.addValue(SECTION_ANNOUNCEMENTS_ENABLED, AppUtils.localize("TabAnnouncements"));
            }
        }

        // target mode //
        {
            // Create an option list //
            targetOptions = OptionList.create();

            // target mode: off, short, long //
            {
                // The ids are TargetMode codes. getCell finds the label with
                // textById(getTarget().getCode()), and the picker's selected index is fed back
                // through TargetMode.fromCode.
                targetOptions.addText(TargetMode.Off.getCode(), AppUtils.localize("AnnouncementsTargetOff"));
                targetOptions.addText(TargetMode.Short.getCode(), AppUtils.localize("AnnouncementsTargetShort"));
                targetOptions.addText(TargetMode.Long.getCode(), AppUtils.localize("AnnouncementsTargetLong"));
            }
        }
        // Start Stop Options //
        {
            startStopOptions = OptionList.create();

            // start stop mode //
            {
                // As with the target list, the ids are RemoteControlMode codes, so the same code
                // works for the label lookup in getCell and for the picker round trip in
                // onCellSelected.
                startStopOptions.addText(RemoteControlMode.Off.getCode(), AppUtils.localize("AnnouncementsStartStopOff"));
                startStopOptions.addText(RemoteControlMode.RemoteControl.getCode(), AppUtils.localize("AnnouncementsStartStopRemoteControl"));
                startStopOptions.addText(RemoteControlMode.Always.getCode(), AppUtils.localize("AnnouncementsStartStopAlways"));
            }
        }
        // bluetooth audio option list //
        {
            bluetoothAudioOptions = OptionList.create();

            // awaken mode: off, auto, on //
            {
                // The awaken setting is stored as a AutoMode, so its codes serve both as the ids
                // for textById in getCell and as picker indices.
                bluetoothAudioOptions.addText(AutoMode.Off.getCode(), AppUtils.localize("Off"));
                bluetoothAudioOptions.addText(AutoMode.Auto.getCode(), AppUtils.localize("Auto"));
                bluetoothAudioOptions.addText(AutoMode.On.getCode(), AppUtils.localize("On"));
            }
        }
    }


    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Cell Kind
    // ────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    int getCellKind(int section, int row) {
        // Yields the same row id that getCell and onCellSelected branch on, so the cell kind
        // follows the id stored by buildSettings.
        return settingsTable.indexOfPair(section, row);
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Base Activity Overrides
    // ────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    void onContentReady() {
        super.onContentReady();

        // The grouped style matches the groups opened by addMarker in buildSettings.
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("TabAnnouncements"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // build up the settings //
        {
            // Each launch replaces the table and option lists with new objects, so their labels
            // are localized again. This call must come before the rebuild below, because the
            // grid's callbacks read settingsTable.
            buildSettings();

            // rebuild the table view //
            {
                // The grid reloads its counts and cells from the table that was just built.
                TableView.rebuildIfPresent(getGridView());
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Base Table
    // ────────────────────────────────────────────────────────────────────────────────────────────

    @Override
    int getRowCount() {
        // This and the two methods below answer the base class's size queries from settingsTable
        // alone, so they reflect whatever buildSettings last added.
        return settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        // Counts the settingsTable entries that match the given group index.
        return settingsTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return settingsTable.size();
    }

    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell recycle) {
        // The id, not the position, chooses the cell's layout and its detail text or switch.
        final int controlType = settingsTable.indexOfPair(section, row);

        // A cell is created only when none is handed in for reuse. A reused cell keeps the style
        // it was created with, and only its text and its detail or switch are set below.
        if (recycle == null) {
            // create the cell; switch rows are not selectable //
            if (controlType == SECTION_START_ANNOUNCE || controlType == 10 || controlType == SECTION_PLAY_ON_PASSING_EVENT ||
                    controlType == SECTION_HALF_DISTANCE_ANNOUNCE || controlType == SECTION_FULL_DISTANCE_ANNOUNCE ||
                    controlType == SECTION_ANNOUNCEMENTS_ENABLED || controlType == SECTION_SHORTEN_IOS ||
                    controlType == SECTION_AVOID_IOS9) {
                // Switch rows get a plain cell with no selection highlight, because onCellSelected
                // has no branch for any of these ids and the switch takes the input.
                recycle = new TableViewCell(getThisContext());
                recycle.setSelectionStyle(TableViewCell.SelectionStyle.None);
            } else {
                recycle = new TableViewCell(getThisContext());

                // Value rows show detail text on the right and a disclosure arrow, since tapping
                // them opens a screen or picker in onCellSelected.
                recycle.setStyle(TableViewCell.CellStyle.Value1);
                recycle.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            }
        }

        // The label stored with this row in buildSettings.
        CharSequence Text = settingsTable.findText(section, row);

        // set cell text //

        {
            recycle.setText(Text);
        }

        // set detail text (if any) //
        switch (controlType) {
            case SECTION_INTERVAL_ANNOUNCE:
                // Shows the current time interval, formatted as a time.
                recycle.setDetailText(AppUtils.formatTime(Announcements.getTimeInterval()));
                break;

            case SECTION_INTERVAL_ANNOUNCE + 1:
                // Shows the current distance interval in the app's current distance unit.
                recycle.setDetailText(AppUtils.formatDistance(Announcements.getDistanceInterval(), AppUtils.distanceUnit));
                break;

            case SECTION_ON_DEMAND:
                recycle.setDetailText(Announcements.getOnDemandLabel(Announcements.getOnDemand()));
                break;

            case SECTION_INTERVAL_END_ANNOUNCE:
                // state is declared here and reused by the SECTION_MARKERS case, since all cases
                // of a switch share one scope.
                String state = AppUtils.localize((Announcements.isEndInterval() ? "On" : "Off"));
                recycle.setDetailText(state);
                break;

            case SECTION_END_ANNOUNCE:
                recycle.setDetailText(AppUtils.localize((Announcements.isEndSplit() ? "On" : "Off")));
                break;

            case SECTION_START_ANNOUNCE:
                // The switch starts at the current flag. Its listener writes each change to
                // Announcements at once and returns true from onToggle; the other switch cases
                // below follow this same pattern.
                recycle.createAccessoryControl(Announcements.isBeginSplit(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setBeginSplit(isChecked);
                        return true;
                    }
                });
                break;

            case SECTION_AWAKEN_BLUETOOTH_AUDIO:
                // Looks up the label whose id is the current AutoMode code; for example,
                // AutoMode.Auto shows the localized "Auto" text.
                recycle.setDetailText(bluetoothAudioOptions.textById(Announcements.getAwakenBluetoothAudio().getCode()));
                break;

            case SECTION_ANNOUNCEMENTS_ENABLED:
                recycle.createAccessoryControl(Announcements.isEnabled(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setEnabled(isChecked);

                        return true;
                    }
                });
                break;

            case SECTION_HALF_DISTANCE_ANNOUNCE:
                recycle.createAccessoryControl(Announcements.isHalfDistance(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setHalfDistance(isChecked);
                        return true;
                    }
                });
                break;

            case SECTION_FULL_DISTANCE_ANNOUNCE:
                recycle.createAccessoryControl(Announcements.isFullDistance(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setFullDistance(isChecked);
                        return true;
                    }
                });
                break;

            case SECTION_TARGET:
                // Shows the label stored under the current TargetMode code in the list built by
                // buildSettings.
                recycle.setDetailText(targetOptions.textById(Announcements.getTarget().getCode()));
                break;

            case SECTION_SHORTEN_IOS:
                recycle.createAccessoryControl(Announcements.isShorten(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setShorten(isChecked);
                        return true;
                    }
                });
                break;

            case SECTION_AVOID_IOS9:
                // The switch shows the inverse of audio ducking. With ducking on, the switch is
                // off, and turning the switch on calls setAudioDucking(false).
                recycle.createAccessoryControl(!Announcements.isAudioDucking(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setAudioDucking(!isChecked);
                        return true;
                    }
                });
                break;

            case SECTION_MARKERS:
                // Shows On when any one of the three begin-interval flags is set, matching the
                // three items of the dialog opened in onCellSelected. For example, with only
                // repetition enabled the row still shows On.
                state = AppUtils.localize((Announcements.isBeginInterval() || Announcements.isBeginIntervalNumber() || Announcements.isBeginIntervalRepetition() ? "On" : "Off"));
                recycle.setDetailText(state);
                break;

            case SECTION_START_STOP:
                // Shows the label stored under the current RemoteControlMode code.
                recycle.setDetailText(startStopOptions.textById(Announcements.getStartStop().getCode()));
                break;
            case SECTION_PLAY_ON_PASSING_EVENT:
                recycle.createAccessoryControl(Announcements.isOnPassingEvent(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell cell, boolean isChecked) {
                        Announcements.setOnPassingEvent(isChecked);
                        return true;
                    }
                });
                break;

            default:
                break;
        }

        return recycle;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        // get the cell kind //
        final int controlType = settingsTable.indexOfPair(section, row);

        // Each trigger row opens the items screen for its AnnouncementTrigger with speech active.
        // The five branches differ only in the trigger they pass.
        if (controlType == SECTION_INTERVAL_ANNOUNCE) {
            AnnouncementsItemsActivity.AnnouncementsItemsExtras extras = new AnnouncementsItemsActivity.AnnouncementsItemsExtras();
            extras.setItemsType(AnnouncementTrigger.Time);
            extras.setSpeechActive(true);
            extras.start(getThisContext());
        } else if (controlType == SECTION_INTERVAL_ANNOUNCE + 1) {
            AnnouncementsItemsActivity.AnnouncementsItemsExtras extras = new AnnouncementsItemsActivity.AnnouncementsItemsExtras();
            extras.setItemsType(AnnouncementTrigger.Distance);
            extras.setSpeechActive(true);
            extras.start(getThisContext());
        } else if (controlType == SECTION_ON_DEMAND) {
            AnnouncementsItemsActivity.AnnouncementsItemsExtras extras = new AnnouncementsItemsActivity.AnnouncementsItemsExtras();
            extras.setItemsType(AnnouncementTrigger.OnDemand);
            extras.setSpeechActive(true);
            extras.start(getThisContext());
        } else if (controlType == SECTION_END_ANNOUNCE) {
            AnnouncementsItemsActivity.AnnouncementsItemsExtras extras = new AnnouncementsItemsActivity.AnnouncementsItemsExtras();
            extras.setItemsType(AnnouncementTrigger.EndSplit);
            extras.setSpeechActive(true);
            extras.start(getThisContext());
        }else if (controlType == SECTION_INTERVAL_END_ANNOUNCE) {
            AnnouncementsItemsActivity.AnnouncementsItemsExtras extras = new AnnouncementsItemsActivity.AnnouncementsItemsExtras();
            extras.setItemsType(AnnouncementTrigger.EndInterval);
            extras.setSpeechActive(true);
            extras.start(getThisContext());
        } else if (controlType == SECTION_TARGET) {
            // The picker lists targetOptions and is wired to the current TargetMode through the
            // listener below.
            final OptionPicker Picker = new OptionPicker(getThisContext());

            // title //
            {
                Picker.setTitle(AppUtils.localize("AnnouncementsSettingTarget"));
            }
            // add the options //
            Picker.addItems(targetOptions);

            // add a listener //
            Picker.setListener(new OptionPicker.ItemListener() {
                @Override
                Integer getSelectedIndex() {
                    // The picker marks the option at this index, so the TargetMode code serves as
                    // the list position.
                    int val = Announcements.getTarget().getCode();
                    return val;
                }

                @Override
                void onItemSelected(int index) {
                    // The index is turned back into a mode with fromCode, and the row is then
                    // redrawn so getCell shows the new label.
                    Announcements.setTarget(TargetMode.fromCode(index));

                    // refresh the cell //
                    TableView.refreshCellIn(getGridView(), section, row);
                }
            });

            // show the picker //
            Picker.show();

        } else if (controlType == SECTION_START_STOP) {
            final OptionPicker Picker = new OptionPicker(getThisContext());

            // title //
            {
                Picker.setTitle(AppUtils.localize("AnnouncementsSettingStartStop"));
            }
            // add the options //
            Picker.addItems(startStopOptions);

            // add a listener //
            Picker.setListener(new OptionPicker.ItemListener() {
                @Override
                Integer getSelectedIndex() {
                    int val = Announcements.getStartStop().getCode();
                    return val;
                }

                @Override
                void onItemSelected(int index) {
                    // As with the target picker, the index is read as a RemoteControlMode code
                    // before the row is redrawn.
                    Announcements.setStartStop(RemoteControlMode.fromCode(index));

                    // refresh the cell //
                    TableView.refreshCellIn(getGridView(), section, row);
                }
            });

            // show the picker //
            Picker.show();

        } else if (controlType == SECTION_MARKERS) {
            // Picker is final so the anonymous listener can call reset on it in onConfirm.
            final MultiChoiceDialog Picker = new MultiChoiceDialog(getThisContext());

            // title //
            {
                Picker.setTitle(AppUtils.localize("AnnouncementsSettingBeginInterval"));
            }

            // initialize the items //
            {
                // Item indices match the branches in isItemSelected and onItemToggled: 0 is name,
                // 1 is number and 2 is repetition. The order of these calls does not matter.
                Picker.setItemText(0, AppUtils.localize("AnnouncementsIntervalName"));
                Picker.setItemText(2, AppUtils.localize("AnnouncementsIntervalRepetition"));
                Picker.setItemText(1, AppUtils.localize("AnnouncementsIntervalNumber"));
            }

            // add a listener //
            Picker.setListener(new MultiChoiceDialog.SelectionListener() {
                @Override
                boolean isItemSelected(int Index) {
                    // get the selected state //
                    boolean Selected = false;
                    {
                        // Maps each item index to its flag; any other index reports false.
                        if (Index == 0) {
                            Selected = Announcements.isBeginInterval();
                        } else if (Index == 1) {
                            Selected = Announcements.isBeginIntervalNumber();
                        } else if (Index == 2) {
                            Selected = Announcements.isBeginIntervalRepetition();
                        }
                    }

                    // return //
                    return Selected;
                }

                @Override
                void onItemToggled(int Index) {
                    // toggle the state //
                    {
                        // Each toggle flips and stores its flag right away, before onConfirm runs;
                        // an index outside 0 to 2 changes nothing.
                        if (Index == 0) {
                            Announcements.setBeginInterval(!Announcements.isBeginInterval());
                        } else if (Index == 1) {
                            Announcements.setBeginIntervalNumber(!Announcements.isBeginIntervalNumber());
                        } else if (Index == 2) {
                            Announcements.setBeginIntervalRepetition(!Announcements.isBeginIntervalRepetition());
                        }
                    }
                }

                @Override
                void onConfirm() {
                    // refresh the cell //
                    TableView.refreshCellIn(getGridView(), section, row);

                    // Runs after the refresh, by which time getCell has recomputed the On/Off
                    // detail from the flags already written in onItemToggled.
                    Picker.reset();
                }
            });

            // show the item picker //
            Picker.show();
        } else if (controlType == SECTION_AWAKEN_BLUETOOTH_AUDIO) {

            // Picker for the awaken setting, filled from bluetoothAudioOptions.
            final OptionPicker Picker = new OptionPicker(getThisContext());

            // title //
            {
                Picker.setTitle(AppUtils.localize("SettingsAwakenBluetoothAudio"));
            }


            // add the options //
            Picker.addItems(bluetoothAudioOptions);

            // add a listener //
            Picker.setListener(new OptionPicker.ItemListener() {
                @Override
                Integer getSelectedIndex() {
                    // The current AutoMode code doubles as the index of the option to mark.
                    int val = Announcements.getAwakenBluetoothAudio().getCode();
                    return val;
                }

                @Override
                void onItemSelected(int Index) {
                    // The index is read back as a AutoMode code, matching how the option list was
                    // filled in buildSettings.
                    Announcements.setAwakenBluetoothAudio(AutoMode.fromCode(Index));

                    // refresh the cell //
                    TableView.refreshCellIn(getGridView(), section, row);
                }
            });

            // show the picker //
            Picker.show();


        }
    }

    /**
     * Nested key that passes this activity's class to the MeterActivity.ActivityIntent
     * constructor.
     */
    static final class AnnouncementsActivityKey extends MeterActivity.ActivityIntent {
        AnnouncementsActivityKey() {
            super(AnnouncementsActivity.class);
        }
    }
}
