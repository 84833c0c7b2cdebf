/*
 * A geographic point read as latitude and longitude, with its own validity check.
 */
package app.util;

public interface Coordinate {
  double getLatitude();

  double getLongitude();

  boolean isValid();
}
