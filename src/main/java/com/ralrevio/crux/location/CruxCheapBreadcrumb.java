package com.ralrevio.crux.location;

import com.ralrevio.crux.CruxObject;

public class CruxCheapBreadcrumb extends CruxObject {

    private static final String TAG = "CruxCheapBreadcrumb";

    public CruxCheapBreadcrumb() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Every call counts toward getTotalAdds, while size() counts only the crumbs kept, which can
     * be fewer.
     */
    public void add(long timestamp, double lat, double lon) {
        add(mCppObj, timestamp, lat, lon);
    }

    /**
     * @param n zero based index, 0 is first crumb, size() - 1 is last crumb
     * @return the lat of the nth crumb
     */
    public double getLat(int n) {
        return get_lat(mCppObj, n);
    }

    /**
     * @param n zero based index, 0 is first crumb, size() - 1 is last crumb
     * @return the lon of the nth crumb
     */
    public double getLon(int n) {
        return get_lon(mCppObj, n);
    }

    public int getTotalAdds() {
        return get_total_adds(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * @return the number of crumbs stored
     */
    public int size() {
        return size(mCppObj);
    }

    @Override
    public String toString() {
        int size = size();
        int adds = getTotalAdds();
        // Integer percentage of adds that were kept: 50 kept of 200 adds gives 25. Multiplying
        // before dividing keeps precision, and the guard avoids dividing by zero before any add.
        return "CruxCheapBreadcrumb [size=" + size + " total=" + adds + " " + (adds > 0 ? size * 100 / adds : 0) + "%]";
    }

    private native int size(long cppObj);

    private native long create_cpp_obj();

    private native void add(long cppObj, long timestamp, double lat, double lon);

    private native double get_lat(long cppObj, int n);

    private native double get_lon(long cppObj, int n);

    private native int get_total_adds(long cppObj);

    private native void destroy_cpp_obj(long cppObj);

}
