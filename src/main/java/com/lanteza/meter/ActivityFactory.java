/*
 * Loads step data for an item id and evicts a cached item whenever its own refresh returns true.
 */
package com.lanteza.meter;

final class ActivityFactory extends ItemFactory {
  @Override
  RunData getSeries(int itemId) {
    return RunStepData.load(itemId);
  }

  @Override
  boolean shouldEvict(RunData item) {
    return ((RunStepData)item).refresh();
  }
}
