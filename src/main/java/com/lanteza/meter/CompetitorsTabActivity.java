package com.lanteza.meter;

/**
 * The competitors as opened from the settings: the same list as the tab.
 */
final class CompetitorsTabActivity {

    static final class CompetitorsTabRoute extends MeterActivity.ActivityIntent {

        CompetitorsTabRoute() {
            super(CompetitorsActivity.class);
        }
    }

    private CompetitorsTabActivity() {
    }
}
