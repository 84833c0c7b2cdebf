/*
 * Holds a route as two plain strings, origin and destination, each set and read independently
 * without any checks.
 */
package app.zones;

public class Route {

    private String origin;

    private String destination;

    public String getDestination() {
        return destination;
    }

    public String getOrigin() {
        return origin;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
