/*
 * Subclasses CityZone with no additions; equality still compares names only.
 */
package app.zones;

public final class DefaultCityZone extends CityZone {


}
