package unnamed;

/**
 * Static helpers shared by the screens and widgets.
 */
public final class AppUtils {

    /**
     * The width a label takes on screen, in character cells: a wide East Asian character (Han,
     * kana, Hangul) takes two cells, every other character one. "Hello" gives 5, "日本" gives 4.
     */
    public static int displayLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            length += script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL ? 2 : 1;
            i += Character.charCount(codePoint);
        }
        return length;
    }
}
