/*
 * String helpers: joining a list, converting between a Locale and text, and stripping whitespace.
 * localeToString writes "en,US", which parseLocale reads back, because commas are turned into
 * underscores before splitting.
 */
package unnamed;

import java.util.List;
import java.util.Locale;

public final class StringHelper {

    /**
     * Joins a list of strings with blank lines between them
     */
    public static String joinWithBlankLines(List<String> stringList) {
        StringBuilder joined = new StringBuilder();
        for (String string : stringList) {
            // The separator follows every item, including the last: ["a","b"] gives "a\n\nb\n\n",
            // and an empty list gives "".
            joined.append(string).append("\n\n");
        }
        return joined.toString();
    }

    private static String joinWithSeparator(List<String> stringList, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String string : stringList) {
            joined.append(string).append(separator);
        }
        return joined.toString();
    }

    private static String localeToString(Locale locale) {
        return locale.getLanguage() + "," + locale.getCountry();
    }

    /**
     * Parses a locale from a string. Returns US locale on parse error.
     */
    public static Locale parseLocale(String localeCodes) {

        Locale locale = null;

        if (localeCodes != null) {
            try {
                String[] splitCodes =
                        localeCodes.replaceAll("[-,]", "_").split("_", -1);
                if (splitCodes.length == 1) {
                    locale = new Locale(splitCodes[0]);
                } else if (splitCodes.length == 2
                        || (splitCodes.length == 3 && splitCodes[2].startsWith("#"))) {
                    locale = new Locale(splitCodes[0], splitCodes[1]);
                } else {
                    locale = new Locale(splitCodes[0], splitCodes[1], splitCodes[2]);
                }
            } catch (RuntimeException | Error rue) {
                rue.printStackTrace();
            }
        }

        if (locale == null) {
            // Only a null input or a caught failure reaches this US fallback.
            locale = Locale.US;
        }

        return locale;
    }

    private static String removeWhitespace(String text) {
        return text.replaceAll("\\s+", "");
    }

}
