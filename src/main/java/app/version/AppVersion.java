package app.version;

/**
 * A version as major.minor, compared by number: 1.12 is newer than 1.9.
 */
public class AppVersion {
    private final int major;
    private final int minor;

    public AppVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Reads the leading "major.minor" of a version name such as "4.2.1"; what can't be read counts
     * as 0.
     */
    public AppVersion(String name) {
        String[] parts = name != null ? name.split("\\.") : new String[0];
        this.major = parts.length > 0 ? toInt(parts[0]) : 0;
        this.minor = parts.length > 1 ? toInt(parts[1]) : 0;
    }

    private static int toInt(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public boolean isOlderThan(AppVersion other) {
        return major < other.major || major == other.major && minor < other.minor;
    }

    public boolean isAtLeast(AppVersion other) {
        return !isOlderThan(other);
    }
}
