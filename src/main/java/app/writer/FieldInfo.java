package app.writer;

/**
 * Describes a field written through a ValueEmitter; the name is the key it is written under.
 */
public final class FieldInfo {
    private final String name;

    public FieldInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
