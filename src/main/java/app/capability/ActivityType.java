/*
 * Enumerates activity types with fixed integer codes and maps a code back to its constant through
 * a lookup table filled once, when the class loads.
 */
package app.capability;

import android.util.SparseArray;

/** The type of activity being done */
public enum ActivityType { 
    /** No activity config */ 
    NONE(0),  
    /** Running */ 
    RUNNING(1),
    /** Indoor cycling */ 
    INDOOR_CYCLING(2),
    /** Cycling */ 
    CYCLING(3),
    /** Swimming */ 
    SWIMMING(4),
    X_COUNTING(5),
    /** Running filtered */ 
    RUNNING_FILTERED(6),
    /** Elliptical */ 
    ELLIPTICAL(7);
    
    private final int code;

    ActivityType(int code) { 
         this.code = code;
    }
     
    private static final SparseArray<ActivityType> byCode 
        = new SparseArray<>();

    public static final ActivityType[] VALUES = values();
     
    static {
        for (ActivityType e : VALUES) {
            byCode.put(e.getCode(), e);
        }
    }
     
    /**
     * Returns null for a code that has no constant, such as 8; codes 0 to 7 each map to exactly
     * one value.
     */
    public static ActivityType fromCode(int code) { 
        return byCode.get(code); 
    }
     
    public int getCode() { 
        return code; 
    } 
}
