package unnamed;

import java.util.HashMap;

/**
 * A use case's config: values by ConfigOptions.Option. Every option here is set at the one
 * priority callers name, so a later value replaces an earlier one.
 */
public final class MutableOptions {
    public static final int OPTIONAL_PRIORITY = 0;
    private final HashMap<ConfigOptions.Option<?>, Object> options = new HashMap<>();

    public static MutableOptions create() {
        return new MutableOptions();
    }

    public <T> void insertOption(ConfigOptions.Option<T> option, int priority, T value) {
        options.put(option, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T retrieveOption(ConfigOptions.Option<T> option, T valueIfMissing) {
        return options.containsKey(option) ? (T) options.get(option) : valueIfMissing;
    }
}
