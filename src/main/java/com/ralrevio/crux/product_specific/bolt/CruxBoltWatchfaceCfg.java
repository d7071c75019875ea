package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.log.LogHelper;

/**
 * Native watch face configuration. The widget list is cached in mWidgets. encode() and a
 * successful decode() run clean(), so each widget type appears exactly once.
 */
public class CruxBoltWatchfaceCfg extends CruxObject {

    private static final String TAG = "CruxBoltWatchfaceCfg";

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }

    public static class CruxBoltWatchfaceType {
        public static final int ANALOG_UTILITY = 0;
        public static final int ANALOG_SIMPLE = 1;
        public static final int DIGITAL_UTILITY = 2;
        public static final int DIGITAL_SIMPLE = 3;

        @IntDef({ANALOG_UTILITY, ANALOG_SIMPLE, DIGITAL_UTILITY, DIGITAL_SIMPLE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceTypeEnum {}
    }

    public static class CruxBoltWatchfaceVisibility {
        public static final int NEVER = 0;
        public static final int BUTTON = 1;
        public static final int ALWAYS = 2;

        @IntDef({NEVER, BUTTON, ALWAYS})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceVisibilityEnum {}
    }

    /**
     * Linear search that returns the first widget of the given type, or null if none matches.
     */
    private static CruxBoltWatchfaceWidget findWidget(@NonNull ArrayList<CruxBoltWatchfaceWidget> widgets, @CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum int widgetType) {
        for (CruxBoltWatchfaceWidget widget : widgets) {
            if (widget.getWidgetType() == widgetType) {
                return widget;
            }
        }
        return null;
    }

    public CruxBoltWatchfaceCfg(boolean overrideDisplayAllUtility) {
        long cObj = create_cpp_obj(overrideDisplayAllUtility);
        initCppObj(cObj);
    }

    // Lazily built in getWidgets(), cleared on decode, encode and move
    private ArrayList<CruxBoltWatchfaceWidget> mWidgets = null;

    /**
     * @param widgetType
     * @return widget of widgetType
     */
    @Nullable
    public CruxBoltWatchfaceWidget getWidget(@CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum int widgetType) {
        ArrayList<CruxBoltWatchfaceWidget> widgets = getWidgets();

        CruxBoltWatchfaceWidget widget = findWidget(widgets, widgetType);
        if (widget != null)
            return widget;

        // A missing type is only logged; the caller gets null.
        LogHelper.error2(TAG, "getWidget widgetType not found", widgetType);

        return null;
    }

    /**
     * @return active list of widgets for this watch face configuration
     */
    @NonNull
    public ArrayList<CruxBoltWatchfaceWidget> getWidgets() {
        // The list is built once from native state. Only move(), decode() and encode() clear it, so other
        // changes to the native widget list are not seen until one of those runs.
        if (mWidgets == null) {
            mWidgets = new ArrayList<>();
            int count = get_widget_count(mCppObj);

            LogHelper.verbose2(TAG, "getWidgets", count);

            for (int index = 0; index < count; index++) {
                long widgetCObj = get_widget(mCppObj, index);

                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(widgetCObj);
                mWidgets.add(widget);

                String widgetTypeString = CruxBoltWatchfaceWidgetType.toString(widget.getWidgetType());
                LogHelper.verbose3(TAG, "getWidgets", index, widgetTypeString);
            }
        }
        return mWidgets;
    }

    /**
     * Limit the maximum number of widgets displayable on-screen at a time.
     */
    public void setWidgetsPerPage(int value) {
        set_widgets_per_page(mCppObj, value);
    }

    /**
     * @return max number of widgets displayable on-screen at a time
     */
    public int getDisplayCount() {
        return get_display_count(mCppObj);
    }

    /**
     * @return true if display count set to new value
     */
    public boolean setDisplayCount(int display) {
        return set_display_count(mCppObj, display);
    }

    /**
     * @return WATCHFACE_TYPE
     */
    public int getWatchfaceType() {
        return get_type(mCppObj);
    }

    /**
     * @return true if watchfaceType set
     */
    public boolean setWatchfaceType(@CruxBoltWatchfaceType.CruxBoltWatchfaceTypeEnum int watchfaceType) {
        return set_type(mCppObj, watchfaceType);
    }

    /**
     * @return WidgetsDisplayType when the widgets should be displayed on-screen
     */
    @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum
    public int getVisibilityWidgets() {
        return get_widget_visibility(mCppObj);
    }

    /**
     * @return true if visibilityWidgets set
     */
    public boolean setVisibilityWidgets(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibilityWidgets) {
        return set_widget_visibility(mCppObj, visibilityWidgets);
    }

    /**
     * @return SECONDS DisplayType when the seconds hand should be displayed on-screen
     */
    @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum
    public int getVisibilitySeconds() {
        return get_seconds_visibility(mCppObj);
    }

    /**
     * @return true if visibilitySeconds set
     */
    public boolean setVisibilitySeconds(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibilitySeconds) {
        return set_seconds_visibility(mCppObj, visibilitySeconds);
    }

    /**
     * @return DATE DisplayType when the date should be displayed on-screen
     */
    @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum
    public int getVisibilityDate() {
        return get_date_visibility(mCppObj);
    }

    /**
     * @return true if visibilityDate set
     */
    public boolean setVisibilityDate(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int date) {
        return set_date_visibility(mCppObj, date);
    }

    /**
     * @return true if the notif badge enabled
     */
    public boolean isNotifBadgeVisible() {
        return is_notif_badge_visible(mCppObj);
    }

    /**
     * Sets whether to visually badge the active widget in a page with new notifs
     */
    public void setNotifBadgeVisible(boolean enabled) {
        set_notif_badge_visible(mCppObj, enabled);
    }

    /**
     * Clean and encode this object.
     * @return the encoded bytes, or null on failure
     */
    public byte[] encode() {
        // clean() runs first so the encoded bytes hold every widget type exactly once.
        clean();
        mWidgets = null; // clear lazy init object
        encode(mCppObj);
        // This response is fetched with argument 0 and array key "". CruxBoltPrefs.encode uses 1
        // and "encode" instead.
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            LogHelper.error(TAG, "encode no CruxResponse");
            return null;
        }
        CruxResponseArray array = cruxResponse.getArray("");
        if (array == null) {
            LogHelper.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        return array.asByteArray();
    }

    /**
     * Move the widget at from in the widget list to to
     * @param from
     * @param to
     */
    public void move(int from, int to) {
        // Positions are widget list indices. The cache is cleared so getWidgets reads the new
        // order.
        move(mCppObj, from, to);
        mWidgets = null; // clear lazy init object
    }

    public boolean decode(@NonNull byte[] data) {
        boolean decoded = decode(mCppObj, data, data.length);
        // clean() runs only after a successful decode. The cache is cleared either way.
        if (decoded) {
            clean();
        }
        mWidgets = null; // clear lazy init object
        return decoded;
    }

    // JNI Native Methods

    private native long create_cpp_obj(boolean overrideDisplayAllUtility);
    private native void destroy_cpp_obj(long cObj);

    private native int get_widget_count(long cObj);
    private native long get_widget(long cObj, int index);
    private native long add_widget_default(long cppObj, int widgetType, boolean enabled);
    private native void remove_widget_at(long cppObj, int index);
    private native void set_widgets_per_page(long cObj, int value);

    private native int get_display_count(long cObj);
    private native boolean set_display_count(long cObj, int display);

    private native int get_type(long cObj);
    private native boolean set_type(long cppObj, int watchfaceType);

    private native int get_widget_visibility(long cObj);
    private native boolean set_widget_visibility(long cppObj, int visibilityMinutes);

    private native int get_seconds_visibility(long cObj);
    private native boolean set_seconds_visibility(long cppObj, int visibilitySeconds);

    private native int get_date_visibility(long cObj);
    private native boolean set_date_visibility(long cppObj, int date);

    private native boolean is_notif_badge_visible(long cObj);
    private native void set_notif_badge_visible(long cObj, boolean enabled);

    private native void encode(long cObj);
    private native void move(long cppObj, int initialPosition, int targetPosition);
    private native boolean decode(long cppObj, byte[] bytes, int size);

    // Private Helpers

    /**
     * Be sure that all widget types are present and no duplicates are present
     */
    private void clean() {
        // Check for duplicates
        Set<Integer> widgetTypeSet = new HashSet<>();
        // Rescans from index 0 after each removal, because removing shifts later indices and
        // changes the count. The set is cleared for the same reason. The first occurrence of each
        // type is kept. The loop ends after a full pass with no duplicate, leaving widgetTypeSet
        // with every type present.
        while (true) {
            int count = get_widget_count(mCppObj);
            boolean removedDuplicate = false;

            for (int index = 0; index < count; index++) {

                long widgetCObj = get_widget(mCppObj, index);
                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(widgetCObj);

                @CruxBoltWatchfaceWidgetTypeEnum
                int widgetType = widget.getWidgetType();
                String widgetTypeString = CruxBoltWatchfaceWidgetType.toString(widgetType);

                LogHelper.verbose4(TAG, "clean checking widgetType", widgetTypeString, "at", index);

                if (widgetTypeSet.contains(widgetType)) {
                    LogHelper.warn4(TAG, "clean duplicate widgetType", widgetTypeString, "at", index);
                    removeWidgetAt(index);
                    widgetTypeSet.clear();
                    removedDuplicate = true;
                    break;
                } else {
                    widgetTypeSet.add(widgetType);
                }
            }
            if (!removedDuplicate)
                break;

        }

        // Add missing widget types
        for (int expectedWidgetType : CruxBoltWatchfaceWidgetType.VALUES) {
            // Each type in VALUES that is still absent is added disabled. Example: [A, B, A] with
            // VALUES {A, B, C}. The first pass removes index 2 and the second pass finds no
            // duplicate. C is then added disabled, giving A, B and a disabled C.
            if (!widgetTypeSet.contains(expectedWidgetType)) {
                LogHelper.warn2(TAG, "clean adding missing widgetType",
                        CruxBoltWatchfaceWidgetType.toString(expectedWidgetType));
                add_widget_default(mCppObj, expectedWidgetType, false);
            }
        }
    }

    /**
     * Removes the widget at index from the widget list
     */
    private void removeWidgetAt(int index) {
        remove_widget_at(mCppObj, index);
    }
}
