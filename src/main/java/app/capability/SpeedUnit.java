/*
 * Lists three speed unit values: DOUBLE, LONG and SINGLE.
 */
package app.capability;

public enum SpeedUnit { 
    DOUBLE,  
    LONG,
    SINGLE
    }
