package search;

/**
 * Reading the parts of a typed address: "Tverskaya 7" is the street "Tverskaya" and the house
 * "7" after it.
 */
public final class AddressUtils {
    private AddressUtils() {
    }

    /**
     * The query as searched: trimmed, with its spaces collapsed and no commas doubled.
     */
    public static String normalize(String query) {
        return query == null ? "" : query.trim().replaceAll("\\s+", " ").replaceAll(",+", ",");
    }

    /**
     * The first part of a comma-separated line, e.g. the street of "Tverskaya, Moscow".
     */
    public static String extractTitle(String line) {
        if (line == null) {
            return null;
        }
        int comma = line.indexOf(',');
        return (comma >= 0 ? line.substring(0, comma) : line).trim();
    }

    /**
     * What follows the street in the query: its last word when that starts with a digit (the
     * house), else null.
     */
    public static String extractSuffix(String query) {
        if (query == null) {
            return null;
        }
        String[] words = query.trim().split("[\\s,]+");
        String last = words[words.length - 1];
        return words.length > 1 && !last.isEmpty() && Character.isDigit(last.charAt(0)) ? last : null;
    }

    /**
     * The last part of a comma-separated line, e.g. the city of "Tverskaya 7, Moscow".
     */
    public static String extractCity(String line) {
        if (line == null) {
            return null;
        }
        return line.substring(line.lastIndexOf(',') + 1).trim();
    }
}
