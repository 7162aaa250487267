package unnamed;

/** String checks the app shares. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    public static boolean isNotNullOrEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /** Removes the given characters from both ends of the text. */
    public static String trimChars(String text, String chars) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && chars.indexOf(text.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(start, end);
    }

    /** The URL without its trailing slashes, so that "https://host/" equals "https://host". */
    public static String normalizeUrl(String url) {
        return trimChars(url, "/");
    }

    /** Compares dotted versions part by part as numbers ("1.10" is after "1.9"); a missing part counts as 0. */
    public static int compareVersions(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int result = Long.compare(versionPart(parts, i), versionPart(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** The leading digits of the part, or 0. */
    private static long versionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
