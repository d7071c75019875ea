package com.lanteza.meter;

/**
 * An activity's name: a sport, whose name is localized (the name id is the sport's code), or at
 * the default id (Sport.None) a name the user typed.
 */
final class NameValue extends IndexedStringValue {

    @Override
    int getDefaultIndex() {
        return Sport.None.getCode();
    }

    @Override
    int getMinIndex() {
        return Sport.defaultSport().getCode();
    }

    @Override
    int getMaxIndex() {
        return Sport.lastSport().getCode();
    }

    /**
     * Null for a code that names no sport, or a sport without a name.
     */
    @Override
    String stringAt(int index) {
        Sport sport = Sport.fromCode(index);
        return sport != null ? UserActivity.getSportName(sport) : null;
    }

    void set(int nameId, String nameStr) {
        setIndexAndString(nameId, nameStr);
    }

    int getNameId() {
        return getIndex();
    }

    void setNameId(int nameId) {
        setIndex(nameId);
    }

    /**
     * The typed name as stored, null while the name is a sport's.
     */
    String getNameStr() {
        return getCachedString();
    }

    String getText() {
        return getString();
    }

    String getValue() {
        return getString();
    }

    void setText(String text) {
        setString(text);
    }

    void setValue(String text) {
        setString(text);
    }
}
