package com.lanteza.meter;

/**
 * Maps each FieldType ordinal to a fixed case number, so switch cases do not depend on the enum's
 * declaration order.
 */
abstract class FieldTypeSwitchMap {
    /**
     * Slots for constants not listed stay 0. Each NoSuchFieldError catch skips a missing constant
     * instead of failing class initialization.
     */
    static final int[] $SwitchMap$com$lanteza$meter$FieldType = new int[FieldType.values().length];

    static {
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Title.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Integer.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.SignedInteger.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Float.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.SignedFloat.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.ShortMessage.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.LongMessage.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.EmailAddress.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.EmailSubject.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.PersonName.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Password.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.URL.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Initials.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$lanteza$meter$FieldType[FieldType.Text.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
    }
}
