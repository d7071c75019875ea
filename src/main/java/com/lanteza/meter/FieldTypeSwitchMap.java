/*
 * Fills, once at class load, a static int table indexed by InputType ordinal, assigning case
 * numbers 1 through 14 to fourteen named constants. Any ordinal not assigned below keeps the
 * array's default 0, which lies outside that range. Each assignment is guarded on its own, so one
 * missing constant does not stop the others or fail class initialization.
 */
package com.lanteza.meter;

/**
 * Maps each InputType ordinal to a fixed case number, so switch cases do not depend on the enum's
 * declaration order.
 */
abstract class FieldTypeSwitchMap {
    /**
     * Sized to the number of InputType constants at run time, so every ordinal is a valid index
     * even if constants were added.
     */
    static final int[] $SwitchMap$com$lanteza$meter$FieldType = new int[InputType.values().length];

    static {
        // NoSuchFieldError is thrown when the named constant does not exist in the loaded enum.
        // Catching it leaves that slot at 0 and moves on to the next assignment.
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Title.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Integer.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.SignedInteger.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Float.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.SignedFloat.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.ShortMessage.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.LongMessage.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.EmailAddress.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.EmailSubject.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.PersonName.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Password.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.URL.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Initials.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[InputType.Text.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
    }
}
