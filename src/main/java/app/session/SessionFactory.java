/*
 * Builds a new SessionRuntime on each get by pulling five dependencies from their providers,
 * casting them, and passing them to assemble. The constructor and create only store the providers,
 * so no value is fetched until get runs.
 */
package app.session;

import config.Config;
import factory.Factory;
import helper.BaseFirmwareHelper;
import helper.EventSink;
import provider.Provider;
import time.Clock;

public final class SessionFactory implements Factory {

  private final Provider storeProvider;
  private final Provider clockProvider;
  private final Provider configProvider;
  private final Provider registryProvider;
  private final Provider sinkProvider;

  public SessionFactory(
      Provider storeProvider,
      Provider clockProvider,
      Provider configProvider,
      Provider registryProvider,
      Provider sinkProvider) {
    this.storeProvider = storeProvider;
    this.clockProvider = clockProvider;
    this.configProvider = configProvider;
    this.registryProvider = registryProvider;
    this.sinkProvider = sinkProvider;
  }

  public static SessionFactory create(
      Provider storeProvider,
      Provider clockProvider,
      Provider configProvider,
      Provider registryProvider,
      Provider sinkProvider) {
    return new SessionFactory(
        storeProvider, clockProvider, configProvider, registryProvider, sinkProvider);
  }

  /**
   * Builds a runtime directly from ready values, without going through any provider.
   */
  public static SessionRuntime assemble(
          Clock store, Clock clock, Config config, BaseFirmwareHelper registry, EventSink sink) {
    return new SessionRuntime(store, clock, config, registry, sink);
  }

  @Override
  public SessionRuntime get() {
    // The argument order must match assemble: the store and clock providers are both cast to
    // Clock, and a provider that yields another type fails here with a ClassCastException.
    return assemble(
        (Clock) storeProvider.get(),
        (Clock) clockProvider.get(),
        (Config) configProvider.get(),
        (BaseFirmwareHelper) registryProvider.get(),
        (EventSink) sinkProvider.get());
  }
}
