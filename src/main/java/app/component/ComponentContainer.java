package app.component;

import java.util.Set;

import app.provider.ProviderStore;

/**
 * Hands a component the instances its dependencies name.
 */
public interface ComponentContainer {

    Object get(Class<?> type);

    Set getSet(Class<?> type);

    ProviderStore getProvider(Class<?> type);

    Object getQualified(ComponentKey<?> key);
}
