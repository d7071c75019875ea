/*
 * Shows one friend's shared workout as a grouped table built from a marker table: a row for the
 * run, two stats rows, one row per comment and an add-comment row. The run key is read from a JSON
 * extra on the intent. reloadRun looks the run up in FriendsStore and rebuilds the model, and it
 * runs again each time the friends-list notification fires. When the run is found, opening the
 * screen records the view time and sends a request that carries the current comments hash. Every
 * table callback reads tableModel, so reloadRun must run before the table asks for cells.
 */
package com.lanteza.meter;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A workout that a friend shares: its row, its workout and detail stats, its comments and a row
 * to add one. Opening it marks its comments seen and asks the friends service for new ones.
 */
public final class ServerRunActivity extends BaseChartScreen {

    /**
     * These are the row kinds and also the values indexOfPair returns; getRowCount relies on
     * KIND_ADD_COMMENT being the largest.
     */
    private static final int KIND_RUN = 0;
    private static final int KIND_WORKOUT_STATS = 1;
    private static final int KIND_DETAIL_STATS = 2;
    private static final int KIND_COMMENT = 3;
    private static final int KIND_ADD_COMMENT = 4;

    private ActivityEntry.RunKey runKey;
    private ActivityEntry run;
    private MarkerTable tableModel;
    private NotificationListener listener;

    /**
     * The model is replaced rather than edited, so each reload starts from the store's current
     * run, and a missing run leaves it empty. Example: a run with two comments gives groups of one
     * row, two rows and three rows (two comments plus the add row).
     */
    private void reloadRun() {
        run = FriendsStore.findRunByKey(runKey);
        tableModel = MarkerTable.create();
        if (run != null) {
            tableModel.addMarker();
            tableModel.addValue(KIND_RUN, run);
            tableModel.addMarker();
            tableModel.addValue(KIND_WORKOUT_STATS, FriendsStore.getWorkoutStats());
            tableModel.addValue(KIND_DETAIL_STATS, FriendsStore.getDetailStats());
            // This is the only titled marker, and getSubtitle casts marker values to String.
            tableModel.addMarkerWith(AppUtils.localize("Comments"));
            ArrayList<ActivityEntry.Comment> comments = run.getComments();
            // A run may have no comment list, and the add row is appended even then.
            if (comments != null) {
                for (ActivityEntry.Comment comment : comments) {
                    tableModel.addValue(KIND_COMMENT, comment);
                }
            }
            tableModel.addValueNoData(KIND_ADD_COMMENT);
        }
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Workout"));
        // The key is null when the intent has no run extra or its JSON cannot be parsed.
        runKey = new ActivityIntent(getIntent()).getRun();
        reloadRun();
        // Both calls need the run, so a lookup that fails skips them, and the view time is written
        // before the request is sent.
        if (run != null) {
            FriendsStore.setViewTime(Timestamp.now(), run);
            FriendsStore.startRunRequest(runKey, run.getCommentsHash(), true);
        }
        // The subscription is made after the first load and removed in onDestroy, so a destroyed
        // screen gets no reloads.
        listener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object object) {
                reloadRun();
            }
        };
        NotificationCenter.subscribe("FriendsListFriendsNotification", listener);
    }

    @Override
    protected void onDestroy() {
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }
        super.onDestroy();
    }

    @Override
    int getCellKind(int section, int row) {
        return tableModel.indexOfPair(section, row);
    }

    @Override
    int getRowCount() {
        // This is a fixed count equal to the five row kinds, 0 to 4, and does not depend on the
        // model's contents.
        return KIND_ADD_COMMENT + 1;
    }

    @Override
    int getRowHeight(int section) {
        return tableModel.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return tableModel.size();
    }

    @Override
    String getSubtitle(int section) {
        return (String) tableModel.getMarkerValue(section);
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        int kind = tableModel.indexOfPair(section, row);
        Object value = tableModel.getValueByPair(section, row);
        // Content views are built only for a new cell, chosen by kind, so the casts below need a
        // reused cell to hold the view of its own kind.
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            // Only the add row highlights on tap, which matches the check in onCellSelected.
            cell.setSelectionStyle(kind == KIND_ADD_COMMENT ? TableViewCell.SelectionStyle.Blue : TableViewCell.SelectionStyle.None);
            if (kind == KIND_RUN) {
                cell.setContentView(new ActivityRowView(getThisContext()));
            } else if (kind == KIND_WORKOUT_STATS || kind == KIND_DETAIL_STATS) {
                StatsTableLayout stats = new StatsTableLayout(getThisContext());
                stats.setColumnCount(3);
                cell.setContentView(stats);
            } else {
                CommentItemView comment = new CommentItemView(getThisContext());
                comment.bindRow(kind == KIND_COMMENT ? CommentItemView.RowType.Comment : CommentItemView.RowType.AddComment);
                cell.setContentView(comment);
            }
        }
        // The add-comment row has no data, so it gets no bind.
        if (kind == KIND_RUN) {
            ((ActivityRowView) cell.getContentView()).bind(run, false);
        } else if (kind == KIND_WORKOUT_STATS || kind == KIND_DETAIL_STATS) {
            StatsTableLayout stats = (StatsTableLayout) cell.getContentView();
            // Both stats values are the lists that reloadRun took from FriendsStore.
            stats.setItems((ArrayList) value);
            stats.populate(run);
        } else if (kind == KIND_COMMENT) {
            ((CommentItemView) cell.getContentView()).bind((ActivityEntry.Comment) value);
        }
        return cell;
    }

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        // Taps on any row other than the add row are ignored.
        if (tableModel.indexOfPair(section, row) != KIND_ADD_COMMENT) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.ShortMessage);
        dialog.setTitle(AppUtils.localize("AddComment"));
        dialog.setListener(new TextInputDialog.TextInputCallback() {
            @Override
            String getInitialText() {
                return "";
            }

            @Override
            boolean isAcceptable(String text) {
                // Blank text cannot be accepted.
                return AppUtils.hasText(text);
            }

            @Override
            void onResult(String text, boolean changed) {
                // Because the dialog opens empty, only edited text sends a comment request.
                if (changed) {
                    FriendsStore.startCommentRequest(runKey, text, false);
                }
            }
        });
        dialog.show();
    }

    /**
     * The workout to show, by its key on the friends service.
     */
    static class ActivityIntent extends MeterActivity.ActivityIntent {
        ActivityIntent() {
            super(ServerRunActivity.class);
        }

        ActivityIntent(Intent intent) {
            super(intent);
        }

        ActivityEntry.RunKey getRun() {
            // The key is stored as JSON text under the prefixed "run" key, as setRun writes it,
            // and malformed text is treated like a missing extra.
            String json = getIntent().getStringExtra(prefixKey("run"));
            try {
                return json != null ? ActivityEntry.RunKey.fromJson(new JSONObject(json)) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        void setRun(ActivityEntry.RunKey run) {
            // The run key must not be null, because toJson is called on it.
            getIntent().putExtra(prefixKey("run"), run.toJson().toString());
        }
    }

    /**
     * The form the Friends tab opens a notification's workout with.
     */
    static final class ServerRunExtras extends ActivityIntent {
        /**
         * A Friends-tab opening is shown modally, and the implicit constructor calls
         * ActivityIntent(), which targets this screen.
         */
        void setFromFriends(boolean fromFriends) {
            setModal(fromFriends);
        }
    }
}
