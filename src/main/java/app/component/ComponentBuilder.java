package app.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes a component: the types it offers, the dependencies it needs and how to make it from
 * a container that holds them. build() fixes the description.
 */
public final class ComponentBuilder {

    /**
     * Makes the component's instance.
     */
    public interface InstanceFactory {
        Object create(ComponentContainer container);
    }

    private final List<Class<?>> types;

    private final List<Dependency> dependencies = new ArrayList<>();

    private InstanceFactory factory;

    private boolean built;

    private ComponentBuilder(List<Class<?>> types) {
        this.types = types;
    }

    public static ComponentBuilder builder(Class<?> type, Class<?>... otherTypes) {
        List<Class<?>> types = new ArrayList<>();
        types.add(type);
        types.addAll(Arrays.asList(otherTypes));
        return new ComponentBuilder(Collections.unmodifiableList(types));
    }

    public ComponentBuilder add(Dependency dependency) {
        checkNotBuilt();
        dependencies.add(dependency);
        return this;
    }

    public ComponentBuilder factory(InstanceFactory factory) {
        checkNotBuilt();
        this.factory = factory;
        return this;
    }

    /**
     * Throws IllegalStateException when no factory was given.
     */
    public ComponentBuilder build() {
        if (factory == null) {
            throw new IllegalStateException("Missing factory for " + types);
        }
        built = true;
        return this;
    }

    private void checkNotBuilt() {
        if (built) {
            throw new IllegalStateException("Component already built: " + types);
        }
    }

    @Override
    public String toString() {
        return "Component " + types + " needs " + dependencies;
    }
}
