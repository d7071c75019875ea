package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Database Error Codes<br>
 * <br>
 * These are the error codes associated with the database.<br>
 */
enum DbErrorCode
 {
      /**
       * No Error
       */
    None(0),
    
      /**
       * Convert Error
       */
    Convert(1),
    
      /**
       * New Database
       */
    TooNew(2),    
    
      /**
       * Old Database
       */
    TooOld(3),
    
      /**
       * No Meter Table
       */
    NoMeterTable(4),
    
      /**
       * Corrupt
       */
    Corrupt(5),
    
      /**
       * IO Error
       */
    IOError(6),
    
      /**
       * Not A Database File
       */
    NotADatabase(7);

    /**
     * Maps an integer code back to its constant.
     */
    private static final SparseArray codeMap = new SparseArray(); 
    static
     {
      // The first constant with a given code wins; a later duplicate code is never added to the
      // map.
      for (DbErrorCode code : EnumSet.allOf(DbErrorCode.class))
        if (DbErrorCode.codeMap.get(code.getCode()) == null)
          DbErrorCode.codeMap.put(code.getCode(),code);
     }



    /**
     * Codes must stay unique, or the map cannot reach every constant.
     */
    private final int code;
                    /* The  code of this error type */


                    // ################## Create from Code ##################

      /**
       * Private Error Code Initializer
       * 
       * Creates a new DbErrorCode enum instance.
       * 
       * @param code The error code value
       */
    DbErrorCode(
            int code)
     { this.code = code; }



                    // ####################### Properties #######################
    
      /**
       * Get Code
       * 
       * Returns the code for this {@link DbErrorCode}
       * 
       * @return The code value
       */
    private int getCode()
     { return this.code; }


}
