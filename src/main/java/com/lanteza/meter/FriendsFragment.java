/*
 * Shows the friends list as a grouped table and opens a friend or a pending run when asked.
 * loadFriends rebuilds the MarkerTable from FriendsStore, and that table drives every grid
 * callback; each notification that the list or its images changed reloads it and rebuilds the
 * grid. onCreate subscribes the single notificationListener to three notifications.
 * updateCreatedState adds the jump-to-run one and starts a fresh list request, and onPreDestroy
 * and onDestroy remove those subscriptions.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class FriendsFragment extends GridPaneFragment {

    private MarkerTable friends;
    private NotificationListener notificationListener;

    /**
     * Starts the run screen for a jump stored in FriendsStore, then clears it so a later call does
     * not open the same run again. With no stored jump, nothing happens.
     */
    private void launchPendingRun() {
        ActivityEntry.RunKey run = FriendsStore.getPendingJump();
        if (run != null) {
            var extras = new ServerRunActivity.ServerRunExtras();
            extras.setRun(run);
            extras.setFromFriends(true);
            extras.start(getContext());
            FriendsStore.clearPendingJump();
        }
    }

    /**
     * The table is replaced on every call, even when the store is not ready, so an unready store
     * or an empty list leaves an empty table with no marker.
     */
    private void loadFriends() {
        friends = new MarkerTable();
        if (FriendsStore.isReady()) {
            ArrayList list = FriendsStore.getFriendList();
            if (AppUtils.isNotEmpty(list)) {
                friends.addMarker();
                // Each friend is added under section 0, which adjustItem and applyItem treat as a
                // friend row.
                for (Friend f : (ArrayList<Friend>) list) {
                    friends.addValue(0, f);
                }
            }
        }
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();

        // The cached list is shown first. The request started below reports back through
        // FriendsListFriendsNotification, which reloads the table.
        loadFriends();
        TableView.rebuildIfPresent(getGridView());

        FriendsStore.startFriendsListRequest();
        NotificationCenter.subscribe("FriendsJumpToRunNotification", notificationListener);

        // Runs after subscribing, so a jump stored before this point is still opened.
        launchPendingRun();
    }

    @Override
    void onPreDestroy() {
        super.onPreDestroy();
        // Drops only the jump subscription added in updateCreatedState; the others stay until
        // onDestroy.
        NotificationCenter.unsubscribe("FriendsJumpToRunNotification", notificationListener);
    }

    @Override
    TableViewCell adjustItem(final int row, final int column, TableViewCell recycle) {
        int kind = friends.indexOfPair(row, column);
        TableViewCell cell;
        // A recycled cell is reused as is, so its content view and styles come from whichever kind
        // first created it.
        if (recycle != null) {
            cell = recycle;
        } else {
            // Friend rows get an IconLabelRow content view, while any other kind becomes a plain
            // cell that cannot be selected.
            if (kind == 0) {
                cell = new TableViewCell(getContext());
                cell.setContentView(new IconLabelRow(getContext()));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            } else {
                cell = new TableViewCell(getContext());
                cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                cell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
        }

        cell.setText(friends.findText(row, column));
        if (kind == 0) {
            var value = (Friend) friends.getValueByPair(row, column);
            // The friend is bound only if the table holds a value at this position.
            if (value != null) {
                var view = (IconLabelRow) cell.getContentView();
                view.bind(value);
            }
        }
        return cell;
    }

    @Override
    void applyItem(final int row, final int column, TableViewCell cell) {
        int kind = friends.indexOfPair(row, column);
        switch (kind) {
            case 0: {
                // Tapping a friend opens that user's screen, marked as coming from the friends
                // list; a position with no value does nothing.
                var value = (Friend) friends.getValueByPair(row, column);
                if (value != null) {
                    var extras = new FriendActivity.IntentExtras();
                    extras.setUserId(value.getUserId());
                    extras.setFromFriends(true);
                    extras.start(getContext());
                }
                break;
            }
        }
    }

    @Override
    int getColumnCount() {
        return friends.maxOrder();
    }

    @Override
    int getColumnWidth(int column) {
        return friends.countMatching(column);
    }

    @Override
    int getRowCount() {
        return friends.size();
    }

    @Override
    int getItemSpan(int row, int column) {
        return friends.indexOfPair(row, column);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object param) {
                switch (name) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        // The refresh on app activation runs only while the fragment is resumed.
                        if (isResumed()) {
                            FriendsStore.startFriendsListRequest();
                        }
                        break;

                    case "FriendsJumpToRunNotification":
                        launchPendingRun();
                        break;

                    case "FriendsListFriendsNotification":
                        loadFriends();
                        TableView.rebuildIfPresent(getGridView());
                        break;

                    // A downloaded image triggers the same full reload and rebuild as a new list.
                    case "FriendsDownloadImageNotification":
                        loadFriends();
                        TableView.rebuildIfPresent(getGridView());
                        break;
                }
            }
        };

        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        NotificationCenter.subscribe("FriendsListFriendsNotification", notificationListener);
        NotificationCenter.subscribe("FriendsDownloadImageNotification", notificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = super.onCreateView(inflater, container, savedInstanceState);
        getGridView().setStyle(TableView.TableStyle.Grouped);
        return view;
    }

    @Override
    public void onDestroy() {
        if (notificationListener != null) {
            // Removes every subscription of the listener and clears the field, so a later call
            // skips this step.
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
        super.onDestroy();
    }

    static final class FriendsFragmentBase extends ModalArguments {}
}
