/*
 * Placeholder implementation in which every accessor returns null, including getLongValue(int) for
 * any index, so it carries no developer field data.
 */
package com.ralrevio.crux.fit;

public class CruxFitDeveloperField implements ICruxFitDeveloperField {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Long getLongValue() {
        return null;
    }

    @Override
    public Long getLongValue(int index) {
        return null;
    }

    @Override
    public Float getFloatValue() {
        return null;
    }

    @Override
    public Integer getIntegerValue() {
        return null;
    }
}
