package com.lanteza.meter;

import android.graphics.drawable.Drawable;

import java.text.DateFormat;

/**
 * One row of a run list (all runs, a route's best runs, a calendar day, paths, the leaderboard,
 * or a planned activity): the run from RunCache, its rank among the listed runs, its icon, and the
 * texts that ItemSummaryView shows for the list's HistoryType.
 */
final class ActionEvent {

    private final HistoryType historyType;
    private final int runId;
    private final UserActivity activity;
    private RunCache.Run run;
    private RankType rank = RankType.None;
    private boolean unranked;
    private boolean pathOnly;
    private Drawable image;
    private String title;
    private String valueText;
    private String summaryText;
    private String detailText;
    private String extraText;
    private String notes;

    ActionEvent(HistoryType historyType, int runId) {
        this.historyType = historyType;
        this.runId = runId;
        this.activity = null;
        this.run = RunCache.getRun(runId);
    }

    /** A planned activity, with no run behind it. */
    ActionEvent(UserActivity activity) {
        this.historyType = HistoryType.PlanActivity;
        this.runId = -1;
        this.activity = activity;
    }

    /** The medal of a rank: Best, Median and Worst have one, the others none. */
    static Drawable getRankImage(ComparisonRank rank) {
        return getRankIcon(fromRank(rank));
    }

    static Drawable getRankIcon(RankType rank) {
        switch (rank) {
            case Best:
                return AppUtils.loadImage("icon_best.png");
            case Median:
                return AppUtils.loadImage("icon_median.png");
            case Worst:
                return AppUtils.loadImage("icon_worst.png");
            case Current:
                return AppUtils.loadImage("icon_current.png");
            case Official:
                return AppUtils.loadImage("icon_official.png");
            default:
                return null;
        }
    }

    static Drawable iconFor(RankType rank) {
        return getRankIcon(rank);
    }

    static RankType fromRank(ComparisonRank rank) {
        return rank == null ? RankType.None : RankType.valueOf(rank.name());
    }

    static RankType rankFor(ComparisonRank rank) {
        return fromRank(rank);
    }

    HistoryType getHistoryType() {
        return historyType;
    }

    /** Null for a planned activity, and for a run no longer stored. */
    RunCache.Run getRun() {
        return run;
    }

    /** The other person a run belongs to, or null for the user's own runs. */
    Competitor getCompetitor() {
        return run != null && run.getCompetitorId() != 0 ? Competitor.findById(run.getCompetitorId()) : null;
    }

    /** The run is a path: it is titled by the path's name. */
    void setPathOnly(boolean pathOnly) {
        this.pathOnly = pathOnly;
    }

    void setRank(RankType rank) {
        this.rank = rank;
        this.unranked = false;
    }

    /** Set when none of the listed runs has a rank: the row then keeps its icon space empty. */
    void setUnranked(boolean unranked) {
        this.unranked = unranked;
    }

    boolean hidesImage() {
        return unranked;
    }

    void setImage(Drawable image) {
        this.image = image;
    }

    void setIcon(Drawable icon) {
        setImage(icon);
    }

    void setDrawable(Drawable drawable) {
        setImage(drawable);
    }

    /** The icon given, else the medal of the run's rank. */
    Drawable getImage() {
        return image != null ? image : getRankIcon(rank);
    }

    void prepare() {
        load();
    }

    void refresh() {
        load();
    }

    /** Rereads the run (it may have been edited or deleted) and builds the texts. */
    void load() {
        if (activity != null) {
            title = activity.getName();
            valueText = activity.getTotalsText();
            notes = activity.getSummaryText();
            summaryText = detailText = extraText = null;
            return;
        }
        run = RunCache.getRun(runId);
        if (run == null) {
            title = valueText = summaryText = detailText = extraText = notes = null;
            return;
        }
        UserActivity runActivity = UserActivity.getById(run.getActivityId());
        DistanceUnit unit = runActivity != null ? runActivity.getDistanceMeasure() : AppUtils.distanceUnit;
        Competitor competitor = getCompetitor();
        PathStore path = pathOnly ? PathStore.getPathById(runId) : null;
        String date = run.getStartTime() != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LanguageManager.getLocale()).format(run.getStartTime()) : "";
        if (competitor != null) {
            title = competitor.getName();
        } else if (path != null) {
            title = path.getName();
        } else {
            title = date;
        }
        double runTime = run.getRunTime();
        double distance = run.getDistance();
        valueText = AppUtils.formatDistance(unit, distance, false, true, false);
        summaryText = TimeFormat.format(runTime, false);
        detailText = path != null ? date : (runActivity != null ? runActivity.getName() : "");
        if (runActivity != null && !runActivity.isSpeedBased()) {
            extraText = AppUtils.formatPace(unit, distance > 0.0 ? runTime / distance : 0.0, true);
        } else {
            extraText = AppUtils.formatSpeed(unit, runTime > 0 ? distance / runTime : 0.0, true);
        }
        WeatherSnapshot weather = ActivityStore.getWeather(runId);
        notes = weather != null ? weather.getSummary() : null;
    }

    String getTitle() {
        return title;
    }

    /** The run's distance. */
    String getValueText() {
        return valueText;
    }

    /** The run's time. */
    String getSummaryText() {
        return summaryText;
    }

    /** The run's activity, or the date of a path. */
    String getDetailText() {
        return detailText;
    }

    /** The run's average pace or speed. */
    String getExtraText() {
        return extraText;
    }

    /** The rank among the listed runs; empty when it has none. */
    String getRankText() {
        return rank == RankType.None ? "" : AppUtils.localize("Rank" + rank.name());
    }

    String getNotes() {
        return notes;
    }
}
