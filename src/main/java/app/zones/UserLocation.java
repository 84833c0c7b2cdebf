package app.zones;

/**
 * Where the user is, as a map reports it to its listener.
 */
public class UserLocation {
}
