package app.component;

/**
 * What a component needs from its container: one instance of a type, all instances of a type as
 * a set, or a provider of one.
 */
public final class Dependency {

    private final Object key;

    private final String kind;

    private Dependency(Object key, String kind) {
        this.key = key;
        this.kind = kind;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, "required");
    }

    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, "set");
    }

    public static Dependency requiredProvider(Class<?> type) {
        return new Dependency(type, "provider");
    }

    public static Dependency requiredQualified(ComponentKey<?> key) {
        return new Dependency(key, "required");
    }

    @Override
    public String toString() {
        return kind + " " + key;
    }
}
