package unnamed;

/**
 * Starts a StringBuilder with the given text, for chains of appends.
 */
public final class TextBuilder {

    public static StringBuilder from(String text) {
        return new StringBuilder(text);
    }
}
