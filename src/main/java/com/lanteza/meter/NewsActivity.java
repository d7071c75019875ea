package com.lanteza.meter;

/**
 * Starts the news screen and tells whether there is news to show: a news id announced by the
 * server that is newer than the last one shown.
 */
final class NewsActivity {

    static class IntentBuilder extends MeterActivity.ActivityIntent {
        IntentBuilder() {
            super(OldNewsActivity.class);
        }
    }

    static final class NewsRequest extends IntentBuilder {
    }

    static final class NewsStatus {
        boolean hasNews() {
            return AppPropertiesStore.getInt("newsAvailableID") > AppPropertiesStore.getNewsId();
        }
    }

    static final class Checker {
        boolean isNewsAvailable() {
            return new NewsStatus().hasNews();
        }
    }

    private NewsActivity() {
    }
}
