package app.component;

import java.lang.annotation.Annotation;

/**
 * A type as a component container knows it, told apart from other instances of the type by a
 * qualifier annotation.
 */
public final class ComponentKey<T> {

    private final Class<? extends Annotation> qualifier;

    private final Class<T> type;

    private ComponentKey(Class<? extends Annotation> qualifier, Class<T> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    public static <T> ComponentKey<T> qualified(Class<? extends Annotation> qualifier, Class<T> type) {
        return new ComponentKey<>(qualifier, type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentKey && ((ComponentKey) o).qualifier == qualifier
                && ((ComponentKey) o).type == type;
    }

    @Override
    public int hashCode() {
        return 31 * qualifier.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return "@" + qualifier.getSimpleName() + " " + type.getName();
    }
}
