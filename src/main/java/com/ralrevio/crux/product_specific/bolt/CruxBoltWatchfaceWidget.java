package com.ralrevio.crux.product_specific.bolt;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Java handle to one native widget of a watch face configuration.
 */
public class CruxBoltWatchfaceWidget extends CruxObject {

    private static final String TAG = "CruxBoltWatchfaceWidget";

    /**
     * Widget types are defined by the native library, which lists them and names them.
     */
    public static class CruxBoltWatchfaceWidgetType {

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceWidgetTypeEnum {
        }

        /**
         * Every widget type a watch face holds. Empty without the native library.
         */
        public static final int[] VALUES = CRUX_OK ? get_widget_types() : new int[0];

        public static String toString(@CruxBoltWatchfaceWidgetTypeEnum int widgetType) {
            return CRUX_OK ? to_string(widgetType) : "UNKNOWN_" + widgetType;
        }

        private static native int[] get_widget_types();

        private static native String to_string(int widgetType);
    }

    /**
     * Wraps a handle from CruxBoltWatchfaceCfg.
     */
    public CruxBoltWatchfaceWidget(long cObj) {
        super();
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum
    public int getWidgetType() {
        return get_widget_type(mCppObj);
    }

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native int get_widget_type(long cppObj);
}
