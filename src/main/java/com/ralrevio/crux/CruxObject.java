/*
 * Base class for Java objects that each hold a handle to a native object, plus an in-memory store
 * where values for a request are collected and then read back. A static block loads the
 * CruxAndroid library once and records in CRUX_OK whether it worked. Subclasses get a handle from
 * a native create call, store it with initCppObj, and pass mCppObj to every native call; finalize
 * hands the handle to onDestroyCppObj. Values are kept per request id and key: put methods replace
 * a key's value, add methods append to an array under the key, and getCruxResponse removes and
 * returns the whole set for a request.
 */
package com.ralrevio.crux;

import java.util.ArrayList;

import android.util.Pair;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.Counter;
import app.log.LogHelper;

public abstract class CruxObject {

    private static final String TAG = "CruxObject";

    /**
     * Each constructor call increments this shared counter and each finalize decrements it.
     */
    private static Counter sAllocCounter = new Counter(TAG, 500);

    /**
     * Handle to the native object; it stays 0 until a subclass constructor calls initCppObj.
     */
    protected long mCppObj; // C++ object

    protected static final boolean CRUX_OK;   
    
    static {
        boolean ok = false;

        // loadLibrary throws UnsatisfiedLinkError when the library cannot be loaded; catching it
        // lets class initialisation finish with CRUX_OK false instead of failing every subclass.
        try {
            System.loadLibrary("CruxAndroid");
            ok = true;
        } catch (UnsatisfiedLinkError e) {
            // native library unavailable, CRUX_OK stays false
        }

        // A static final must be assigned exactly once, so the result is gathered in a local and
        // assigned here rather than in both the try and the catch.
        CRUX_OK = ok;
    }
    
    protected CruxObject() {
        sAllocCounter.increment();
    }

    public static Counter getAllocCounter() {
        return sAllocCounter;
    }

    ///////////////////////////////////////////////////////////////////////////
    // CruxResponse Logic
    //
    // Values are collected per request id and key, then fetched once with
    // getCruxResponse(...)
    ///////////////////////////////////////////////////////////////////////////

    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    /**
     * Keyed by request id; each entry maps keys to values for that request until getCruxResponse
     * removes it.
     */
    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    /**
     * The add methods box the primitive (Boolean, Double, Integer, Long) and append it to the
     * array under the key; each returns 0.
     */
    public int addCruxResponseBoolean(int requestId, String key, boolean value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseDouble(int requestId, String key, double value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseInteger(int requestId, String key, int value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseLong(int requestId, String key, long value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseString(int requestId, String key, String value) {
        return addCruxResponseValue(requestId, key, value);
    }

    /**
     * Appends the value to the array stored under the key of the given request.
     * If the key holds a value that is not an array, it is replaced by a new array.
     * 
     * @param requestId
     * @param key
     * @param value
     * @return 0
     */
    protected int addCruxResponseValue(int requestId, String key, Object value) {
        // A null key is stored as "", the key the encode methods of the subclasses read with
        // getArray("").
        if (key == null) key = "";

        // The response set for a request is created on the first value written to it.
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        Object existing =  cruxResponse.get(key);
        if (existing == null) {
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(key, array);
            array.add(value);
        } else if (existing instanceof CruxResponseArray) {
            CruxResponseArray array = (CruxResponseArray) existing;
            array.add(value);
        } else {
            // A scalar stored earlier by a put method is discarded. Example:
            // putCruxResponseInteger(7, "x", 5) then addCruxResponseInteger(7, "x", 9) logs this
            // error and leaves "x" holding the one-element array [9].
            LogHelper.error3(TAG(), "addCruxResponseValue key", key, "exists but is not an Array");
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(key, array);
            array.add(value);
        }

        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // The native object is released through the subclass hook with the handle stored by
        // initCppObj, then the shared counter is decremented.
        super.finalize();
        onDestroyCppObj(mCppObj);
        sAllocCounter.decrement();
    }

    /**
     * Hands out a request's values once: the entry is removed, so a second call for the same id
     * logs a warning and returns null until new values are written under that id.
     */
    protected CruxResponse getCruxResponse(int requestId) {
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);

        if (cruxResponse == null) {
            LogHelper.warn2(TAG(), "getCruxResponseValue no CruxResponse for requestId", requestId);
            return null;
        } 

        mCruxResponseMap.remove(requestId);

        return cruxResponse;
    }

    /**
     * Tag used in log messages written by this base class.
     */
    protected abstract String TAG();

    public double getJavaDouble(int value) {
        return 0.0;
    }

    /**
     * Subclass constructors call this with the handle returned by their native create call.
     */
    protected void initCppObj(long cppObj) {
        mCppObj = cppObj;
    }

    /**
     * Called from finalize with mCppObj; subclasses pass it to their native destroy function.
     */
    protected abstract void onDestroyCppObj(long cppObj);

    /**
     * The counter starts at 1 and incrementAndGet increments before returning, so the first id
     * handed out is 2, then 3, and so on.
     */
    protected int nextRequestId() {
        return mNextRequestId.incrementAndGet();
    }

    /**
     * The put methods replace whatever the key held, including an array built by the add methods;
     * each returns 0.
     */
    public int putCruxResponseBoolean(int requestId, String key, boolean value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseBytes(int requestId, String key, byte[] value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble(int requestId, String key, double value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Stores an android.util.Pair of the two boxed doubles; no typed getter here reads a Pair, so
     * read it with get(key).
     */
    public int putCruxResponseDouble2(int requestId, String key, double value1, double value2) {
        return putCruxResponseValue(requestId, key, new Pair<>(value1, value2));
    }

    public int putCruxResponseDouble4(int requestId, double value1, double value2, double value3, double value4) {
        LogHelper.assertFailed("Forgot to implement putCruxResponseDouble4");
        return 0;
    }

    public int putCruxResponseInteger(int requestId, String key, int value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseLong(int requestId, String key, long value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseString(int requestId, String key, String value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * new String(bytes, UTF_8) replaces malformed byte sequences with the replacement character
     * rather than failing; the result goes through putCruxResponseString, so an override of that
     * method also sees it.
     */
    public final int putCruxResponseStringUtf8(int requestId, String key, byte[] value) {
        String str = new String(value, StandardCharsets.UTF_8);

        return putCruxResponseString(requestId, key, str);
    }

    /**
     * Unlike addCruxResponseValue, this stores the value directly under the key with no array
     * wrapping.
     */
    protected int putCruxResponseValue(int requestId, String key, Object value) {
        if (key == null) key = "";

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        cruxResponse.put(key, value);

        return 0;
    }

    /**
     * A fresh Object marks that the key was set without a value: containsKey is true, while every
     * typed getter returns null for it.
     */
    public int putCruxResponseVoid(int requestId, String key) {
        return putCruxResponseValue(requestId, key, new Object());
    }

    protected static native void crux_free(long cppObj);

    ///////////////////////////////////////////////////////////////////////////
    
    protected class CruxResponseMap extends SparseArray<CruxResponse> {}
    
    /**
     * Array of mixed boxed values filled by addCruxResponseValue; typed getters return null when
     * the element has another type, and an index out of range throws IndexOutOfBoundsException as
     * ArrayList does.
     */
    public class CruxResponseArray extends ArrayList {
        
        protected CruxResponseArray() {}
        
        /**
         * Each element is read with getInteger and narrowed to a byte, keeping its low 8 bits: 200
         * becomes -56, 256 becomes 0, and any element that is not an Integer (a Long, for
         * instance) becomes 0.
         */
        public byte[] asByteArray() {
            int size = size();
            byte[] ret = new byte[size];
            
            for (int ii = 0; ii < size; ii++) {
                Integer integer = getInteger(ii);
                ret[ii] = (byte) (integer != null ? integer : 0);
            }
            return ret;
        }
        
        public Boolean getBoolean(int index) {
            Object obj = get(index);
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            } else {
                return null;
            }
        }
        
        public double getDouble(int index, double def) {
            Double obj = getDouble(index);
            return (obj != null ? obj : def);
        }
        
        /**
         * The check is on the exact boxed type, with no numeric conversion: an Integer 3 at this
         * index gives null, not 3.0.
         */
        public Double getDouble(int index) {
            Object obj = get(index);
            if (obj instanceof Double) {
                return (Double) obj;
            } else {
                return null;
            }
        }
        
        public Integer getInteger(int index) {
            Object obj = get(index);
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                return null;
            }
        }
        
        public String getString(int index) {
            Object obj = get(index);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                return null;
            }
        }
    }

    /**
     * One request's values by key; typed getters return null when the key is absent or holds a
     * different type.
     */
    public class CruxResponse extends HashMap<String, Object> {
        protected CruxResponse() {}
        /**
         * Returns only arrays built by the add methods; a scalar stored with a put method under
         * the same key gives null.
         */
        public CruxResponseArray getArray(String key) {
            Object obj = get(key);
            if (obj instanceof CruxResponseArray) {
                return (CruxResponseArray) obj;
            } else {
                return null;
            }
        }
        public Boolean getBoolean(String key) {
            Object obj = get(key);
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            } else {
                return null;
            }
        }
        public Double getDouble(String key) {
            Object obj = get(key);
            if (obj instanceof Double) {
                return (Double) obj;
            } else {
                return null;
            }
        }
        public Integer getInteger(String key) {
            Object obj = get(key);
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                return null;
            }
        }
        public String getString(String key) {
            Object obj = get(key);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                return null;
            }
        }
        
        /**
         * Returns def when the key is missing or its value is not an Integer, so a Long stored by
         * putCruxResponseLong yields def.
         */
        public int getInteger(String key, int def) {
            Object obj = get(key);
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                return def;
            }
        }
        
    }
}
