package com.ralrevio.crux.fit;

/**
 * A developer field of a FIT message.
 */
public interface ICruxFitDeveloperField {

    String getName();

    Long getLongValue();

    Long getLongValue(int index);

    Float getFloatValue();

    Integer getIntegerValue();
}
