package com.lanteza.meter;

/**
 * shouldEvict casts to RunHeartRateData, so it expects items made by create.
 */
final class TicketTypeAdapter extends ItemFactory {
    @Override
    RunData getSeries(int index) { return RunHeartRateData.create(index); }

    @Override
    boolean shouldEvict(RunData item) { return ((RunHeartRateData)item).refresh(); }
}
