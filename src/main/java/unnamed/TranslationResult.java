package unnamed;

/**
 * The answer of the translation service: the translated text, never null, and whether the
 * service gave one.
 */
public final class TranslationResult {
    public String text = "";
    public boolean success = false;
}
