package com.lanteza.meter;

/**
 * isActive casts to RunHeartRateData, so it expects items made by create.
 */
final class TicketTypeAdapter extends ItemFactory {
    @Override
    TrackSlot create(int index) { return RunHeartRateData.create(index); }

    @Override
    boolean isActive(TrackSlot item) { return ((RunHeartRateData)item).refresh(); }
}
