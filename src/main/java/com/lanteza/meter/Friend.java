/*
 * Wraps one friend entry parsed from JSON and joins it with the UserInfo found under its userID in
 * the supplied users map. The constructor also turns the entry's runArray into ActivityEntry
 * objects sorted by start time. Name and identity queries delegate to that UserInfo, and
 * getDisplayName combines them with a localized marker for the current user.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Friend {
    private final JSONObject json;
    private final UserInfo user;
    private ArrayList runs;
    private static final RunComparator runComparator = new RunComparator();

    /**
     * users is expected to hold an entry for this userID; getProfileName, isMe and getRawName
     * dereference user without a null check.
     */
    Friend(JSONObject json, Map users) {
        this.json = json;
        String userId = this.getUserId();
        this.user = (UserInfo)users.get(userId);

        // A missing runArray or a malformed entry is logged and leaves runs null, since runs is
        // assigned only after the whole loop finishes; an empty array also leaves runs null, so
        // getRuns can return null instead of an empty list.
        try {
            JSONArray summariesArray = this.json.getJSONArray("runArray");
            int count = summariesArray.length();
            if (count > 0) {
                ArrayList summaries = new ArrayList();

                for(int i = 0; i < count; ++i) {
                    JSONObject summaryJson = summariesArray.getJSONObject(i);
                    ActivityEntry summary = new ActivityEntry(summaryJson, users);
                    summaries.add(summary);
                }

                // Sorted ascending by start time, with undated runs placed last by RunComparator.
                Collections.sort(summaries, runComparator);
                this.runs = summaries;
            }
        } catch (JSONException ex) {
            ApplicationLog.logFormatted("Friend.Friend", "exception, %s", ex.toString());
        }

    }

    ArrayList getRuns() {
        return this.runs;
    }

    String getDisplayName() {
        // Falls back from the user's name to the profile email; for the current user it appends
        // the localized marker in parentheses, giving "<name> (<marker>)", or uses the marker
        // alone when both names are empty.
        String friendName = this.getRawName();
        if (AppUtils.isEmpty(friendName)) {
            friendName = this.getProfileName();
        }

        if (this.isMe()) {
            String me = AppUtils.getString("CompetitorMe");
            if (AppUtils.isEmpty(friendName)) {
                friendName = me;
            } else {
                friendName = friendName.concat(AppUtils.format(" (%s)", me));
            }
        }

        return friendName;
    }

    String getProfileName() {
        return this.user.getEmail();
    }

    String getUserId() {
        return AppUtils.getJsonString(this.json, "userID");
    }

    boolean isMe() {
        return this.user.isMe();
    }

    String getRawName() {
        return this.user.getName();
    }

    private static final class RunComparator implements Comparator {
        private RunComparator() {
        }

        /**
         * A missing start time sorts after every dated run, so undated runs sort after past runs.
         * Undated runs compare as equal to each other.
         */
        public int compareRuns(ActivityEntry r1, ActivityEntry r2) {
            Timestamp date1 = r1.getStartTime();
            Timestamp date2 = r2.getStartTime();
            if (date1 == null || date2 == null) {
                return date1 == null ? (date2 == null ? 0 : 1) : -1;
            }

            return date1.compareTo(date2);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // The raw Comparator casts both arguments, so any list element that isn't an
            // ActivityEntry throws ClassCastException during sorting.
            return this.compareRuns((ActivityEntry)lhs, (ActivityEntry)rhs);
        }
    }
}
