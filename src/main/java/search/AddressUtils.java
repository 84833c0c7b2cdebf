package search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yf.AddressParts;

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
        String last = words.length == 0 ? "" : words[words.length - 1];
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

    /**
     * A name of one letter or digit, e.g. the building "A" of "Tverskaya 7 A".
     */
    public static String getSingleCharsNameRegex() {
        return "\\p{L}|\\d";
    }

    /**
     * The street, the house (a word starting with a digit) with the word after it, and the city
     * after a comma: "Tverskaya 7 A, Moscow".
     */
    public static Pattern getAddressPattern() {
        return Pattern.compile("^([^,]*?)(?:\\s+(\\d[^\\s,]*)(?:\\s+([^\\s,]+))?)?(?:\\s*,\\s*(.*))?$");
    }

    /**
     * The parts of the typed text; the word after the house is its building only when it is a
     * single-character name. Null text has no parts.
     */
    public static AddressParts parseAddress(String text, Pattern pattern, String singleCharsNameRegex) {
        Matcher matcher = pattern.matcher(normalize(text));
        if (!matcher.matches()) {
            return new AddressParts(normalize(text), null, null, null);
        }
        String building = matcher.group(3) != null && matcher.group(3).matches(singleCharsNameRegex) ? matcher.group(3) : null;
        return new AddressParts(matcher.group(1), matcher.group(2), building, matcher.group(4));
    }

    /**
     * The street without the city typed before it: "Moscow Tverskaya" in Moscow is "Tverskaya".
     */
    public static String normalizeStreet(String street, String city) {
        if (city != null && !city.isEmpty() && street.toLowerCase().startsWith(city.toLowerCase() + " ")) {
            return street.substring(city.length() + 1);
        }
        return street;
    }
}
