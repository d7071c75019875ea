/*
 * Shows one friend's screen as a grouped table: an actions section and a list of that friend's
 * shared runs, read from FriendsStore. onContentReady reads the user id from the launching intent
 * and subscribes one listener to app-activation, friends-list, comment and image notifications.
 * onResumeState and the list or image notifications call reloadFriend, which finds the friend by
 * id, sets the title and rebuilds tableModel before the grid is redrawn. The grid callbacks read
 * tableModel without a null check, so they rely on reloadFriend having run. Taps open run screens
 * or confirmation dialogs that start FriendsStore requests, and onDestroy drops the listener.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class FriendActivity extends BaseChartScreen {
    /**
     * Kept so onDestroy can unsubscribe the same instance that was registered under all five
     * notification names.
     */
    private NotificationListener listener;
    /**
     * Read from the launching intent in onContentReady and matched against each friend's user id.
     */
    private String friendUserId;
    /**
     * Resolved from the store's friend list by id; stays null until a match is found, and a later
     * reload with no match leaves the previous friend in place.
     */
    private Friend friend;
    /**
     * Replaced by a fresh table on every rebuildRows call; each row carries a kind number from 0
     * to 4 that the cell callbacks switch on.
     */
    private MarkerTable tableModel;

    /**
     * Consumes a pending jump from FriendsStore: opens that run modally, then clears it so the
     * same jump is not opened a second time.
     */
    private void openSharedRun() {
        ActivityEntry.RunKey jump = FriendsStore.getPendingJump();
        if (jump != null) {
            ServerRunActivity.ActivityIntent intent = new ServerRunActivity.ActivityIntent();
            intent.setRun(jump);
            intent.setModal(true);
            intent.start(this.getThisContext());
            FriendsStore.clearPendingJump();
        }

    }

    /**
     * Linear search over the cached list; the first entry whose user id equals friendUserId wins.
     * With no match this.friend keeps its old value, so the title stays the previous name, or null
     * if no friend was ever found.
     */
    private void reloadFriend() {
        ArrayList<Friend> friends = FriendsStore.getFriendList();
        if (AppUtils.isNotEmpty(friends)) {
            for (final Friend friend : friends) {
                if (friend.getUserId().equals(this.friendUserId)) {
                    this.friend = friend;
                    break;
                }
            }
        }

        String title = this.friend != null ? this.friend.getDisplayName() : null;
        this.setTitle(title);
        // Rows are rebuilt before the grid is told to redraw, since the grid reads tableModel.
        this.rebuildRows();
        TableView.rebuildIfPresent(this.getGridView());
    }

    /**
     * Builds two sections. The first holds a "Friends" row (kind 0) plus either stop-sharing-all
     * (kind 2, only for the user's own entry with runs) or remove-friendship (kind 1). The second
     * holds one kind 3 row per shared run or a single kind 4 no-data row. Example: another user
     * with two runs gives kinds 0, 1 then 3, 3. With no friend resolved the table stays empty.
     */
    private void rebuildRows() {
        this.tableModel = MarkerTable.create();
        if (this.friend != null) {
            ArrayList<ActivityEntry> attachments = this.friend.getRuns();
            // A null run list counts as zero runs, so the no-data row is shown.
            int attachmentCount = attachments != null ? attachments.size() : 0;
            this.tableModel.addMarker();
            this.tableModel.addValue(0, AppUtils.getString("Friends"));
            if (this.friend.isMe()) {
                if (attachmentCount > 0) {
                    this.tableModel.addValue(2, AppUtils.getString("StopSharingAllWorkouts"));
                }
            } else {
                this.tableModel.addValue(1, AppUtils.getString("RemoveFriendship"));
            }

            this.tableModel.addMarker();
            if (attachmentCount > 0) {
                for (int i = 0; i < attachmentCount; ++i) {
                    final ActivityEntry attachment = attachments.get(i);
                    this.tableModel.addValue(3, attachment);
                }
            } else {
                this.tableModel.addValueNoData(4);
            }

        }
    }

    @Override
    int getCellKind(int section, int row) {
        return this.tableModel.indexOfPair(section, row);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        this.getGridView().setStyle(TableView.TableStyle.Grouped);
        // Reads the id that the launcher stored with IntentExtras.setUserId.
        this.friendUserId = new FriendActivity.IntentExtras(getIntent()).getUserId();
        // The anonymous listener is registered here for app activation and below for four more
        // names; switching on the name lets one instance serve all of them.
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.listener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object userInfo) {
                switch (name) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        // Only requests a fresh friends list while this screen is resumed.
                        if (FriendActivity.this.isResumed()) {
                            FriendsStore.startFriendsListRequest();
                        }
                        break;
                    case "FriendsListFriendsNotification":
                        FriendActivity.this.reloadFriend();
                        break;
                    case "FriendsJumpToRunNotification":
                        FriendActivity.this.openSharedRun();
                        break;
                    case "FriendsAddCommentRunNotification":
                        // Comment changes are answered by requesting the whole friends list again.
                        FriendsStore.startFriendsListRequest();
                        break;
                    case "FriendsDeleteCommentRunNotification":
                        FriendsStore.startFriendsListRequest();
                        break;
                    case "FriendsDownloadImageNotification":
                        FriendActivity.this.reloadFriend();
                        break;
                }
            }
        });
        EventHub.subscribe("FriendsAddCommentRunNotification", this.listener);
        EventHub.subscribe("FriendsDeleteCommentRunNotification", this.listener);
        EventHub.subscribe("FriendsListFriendsNotification", this.listener);
        EventHub.subscribe("FriendsDownloadImageNotification", this.listener);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before super.onDestroy; the null check makes a second call harmless.
        if (this.listener != null) {
            EventHub.unsubscribeAll(this.listener);
            this.listener = null;
        }

        this.friendUserId = null;
        this.friend = null;
        this.tableModel = null;
        super.onDestroy();
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // Reloads on every resume so that store changes made while the screen was hidden appear.
        this.reloadFriend();
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        int kind = this.tableModel.indexOfPair(section, row);
        // A null cell means a new one is needed, styled by kind: kinds 0 to 2 are tappable with a
        // disclosure arrow, kind 3 wraps an ActivityRowView, and anything else, such as the kind 4
        // no-data row, is not selectable.
        if (cell == null) {
            switch (kind) {
                case 0:
                case 1:
                case 2:
                    cell = new TableViewCell(this.getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 3:
                    cell = new TableViewCell(this.getThisContext());
                    cell.setContentView(new ActivityRowView(this.getThisContext()));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                default:
                    cell = new TableViewCell(this.getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
        }

        // Content is set on every call, for new and reused cells alike; the kind 3 cast expects a
        // reused cell to have been created for kind 3.
        switch (kind) {
            case 0:
            case 1:
                cell.setText(this.tableModel.findText(section, row));
                break;
            case 2:
                cell.setText(this.tableModel.findText(section, row));
                break;
            case 3:
                // The value stored for a kind 3 row is the ActivityEntry added in rebuildRows; the
                // row is flagged when its unread count is above zero.
                ActivityEntry entry = (ActivityEntry) this.tableModel.getValueByPair(section, row);
                if (entry != null) {
                    ((ActivityRowView) cell.getContentView()).bind(entry, entry.getUnreadCount() > 0);
                }
                break;
            case 4:
                // The no-data row uses a size 16 font from AppUtils.
                cell.setText(AppUtils.getString("NoSharedWorkouts"));
                cell.setTextFont(AppUtils.getFont(16.0F, false));
        }

        return cell;
    }

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        int kind = this.tableModel.indexOfPair(section, row);
        switch (kind) {
            case 0:
                // Kind 0 opens another modal FriendActivity for the same user id.
                FriendActivity.IntentExtras intent = new FriendActivity.IntentExtras();
                intent.setUserId(this.friendUserId);
                intent.setModal(true);
                intent.start(this.getThisContext());
                break;
            case 1:
                FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
                alert.setTitle(AppUtils.getString("RemoveFriendship"));
                alert.setMessage(AppUtils.getString("AreYouSureSentence"));
                alert.setNegativeButton(AppUtils.getString("Cancel"));
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {
                        // On OK, sends the unshare request for this friend and closes the screen
                        // without waiting for the result.
                        FriendsStore.startShareRequest(FriendActivity.this.friend.getUserId(), true);
                        FriendActivity.this.finish();
                    }

                });
                alert.show();
                break;
            case 2:
                FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
                dialog.setTitle(AppUtils.getString("StopSharingAllWorkouts"));
                dialog.setMessage(AppUtils.getString("AreYouSureSentence"));
                dialog.setNegativeButton(AppUtils.getString("Cancel"));
                dialog.setPositiveButton(AppUtils.getString("OK"));
                dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {
                        // Stops sharing all of the user's workouts, then requests the friends list
                        // again so the run section can refresh.
                        FriendsStore.startWorkoutRequest(true);
                        FriendsStore.startFriendsListRequest();
                    }

                });
                dialog.show();
                break;
            case 3:
                ActivityEntry entry = (ActivityEntry) this.tableModel.getValueByPair(section, row);
                if (entry != null) {
                    ServerRunActivity.ActivityIntent runActivity = new ServerRunActivity.ActivityIntent();
                    // Opens the entry's run modally; a null entry does nothing.
                    runActivity.setRun(entry.getRun());
                    runActivity.setModal(true);
                    runActivity.start(this.getThisContext());
                }
        }

    }

    @Override
    boolean onCellLongClicked(int section, int row, TableViewCell cell) {
        int kind = this.tableModel.indexOfPair(section, row);
        // Only run rows that are currently shared get the menu; every other row returns false, so
        // the long click is not consumed.
        if (kind == 3) {
            final ActivityEntry wrapper = (ActivityEntry) this.tableModel.getValueByPair(section, row);
            if (wrapper != null && wrapper.isSharing()) {
                PopupMenuWrapper popup = new PopupMenuWrapper(this.getThisContext(), cell);
                popup.addItem(0, AppUtils.getString("StopSharingWorkout"));
                popup.addEntry(1, AppUtils.getString("Cancel"));
                popup.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper source, int choice) {
                        // Item 0 stops sharing this one run; Cancel (1) does nothing.
                        if (choice == 0) {
                            FriendsStore.startStatsRequest(wrapper.getRun(), true);
                        }
                    }

                });
                popup.show();
                return true;
            }
        }

        return false;
    }

    @Override
    int getRowCount() {
        return this.tableModel.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return this.tableModel.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return this.tableModel.size();
    }

    /**
     * Typed wrapper over the launch intent; the user id lives under the key prefixKey("userID")
     * returns, and the getter and setter both use it.
     */
    static final class IntentExtras extends MeterActivity.ActivityIntent {
        /**
         * Builds a new intent aimed at FriendActivity, for launching the screen.
         */
        IntentExtras() {
            super(FriendActivity.class);
        }

        String getUserId() {
            return this.getIntent().getStringExtra(this.prefixKey("userID"));
        }

        void setUserId(String userId) {
            this.getIntent().putExtra(this.prefixKey("userID"), userId);
        }

        /**
         * Wraps an intent that was received, for reading extras in onContentReady.
         */
        IntentExtras(Intent intent) {
            super(intent);
        }

        /**
         * Opened from the friends list, the screen comes up modally.
         */
        void setFromFriends(boolean fromFriends) {
            setModal(fromFriends);
        }

    }
}
