/*
 * Geographic helpers for orders and the map: great-circle distance and midpoint, random points
 * near a centre, extreme and centre points of vertex arrays, and linear interpolation of LatLng
 * values for animation. getCurrentLocation picks a reference point from the active order, then the
 * draft's departure, then the map-settings default, and updateDistances uses it to set each crew's
 * distance. getLastOrderPoint merges the last order's track with its address points and reduces
 * them to one point through getCenter.
 */
package app.util;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.order.OrderManager;

import crew.Crew;

import app.order2.Order;
import app.order2.Order2;

import app.address3.AddressData;
import app.address3.AddressBeforeCreating;

import location.LocationProvider;

import mapmodel.GeoPoint2;

import mapsettings.MapSettings;

import session.AppSession;

/**
 * Методы для операций с позицией.
 */
public class GeoUtils {

  public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
    // Haversine formula on a sphere of radius 6371 km: a is the squared half-chord and c the
    // central angle in radians.
    final int R = 6371; // Radius of the earth in km

    double latDistance = Math.toRadians(lat1 - lat2);
    double lonDistance = Math.toRadians(lon1 - lon2);

    double a =
        Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1)) * Math
            .cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);

    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

    double distance = R * c; //km

    // The result is rounded to whole kilometres and widened back to double: 1.4 km returns 1.0 and
    // 1.5 returns 2.0.
    return (int) Math.round(distance);
  }

  public static void updateDistances(List<Crew> list, boolean onlyRealPosition,
      boolean useCurrentOrder) {
    if (list == null) {
      return;
    }

    // When this is null, which only happens with onlyRealPosition and no usable order address,
    // every crew keeps its previous distance.
    Location orderLocation = getCurrentLocation(onlyRealPosition, useCurrentOrder);

    if (orderLocation == null) {
      return;
    }

    for (Crew car : list) {
      Location carLocation = new Location("");
      carLocation.setLatitude(car.getLatitude());
      carLocation.setLongitude(car.getLongitude());

      // Location.distanceTo gives metres as a float, unlike getDistance's kilometres.
      float distance = carLocation.distanceTo(orderLocation);

      car.setDistance(distance);
    }
  }

  /**
   * Возвращает случайную точку в радиусе distanceInMeters от указанного центра координат.
   *
   * @param center Центр координат.
   * @param distanceInMeters Расстояние от точки центра в метрах.
   * @return Позиция.
   */
  public static Location getPointAround(Location center, double distanceInMeters) {
    // A latitude or longitude of exactly 0 counts as unset and yields null, so centres on the
    // equator or prime meridian are rejected too.
    if ((center == null) || (center.getLatitude() == 0) || (center.getLongitude() == 0)) {
      return null;
    }

    //Начальные координаты точки
    double x0 = center.getLongitude();
    double y0 = center.getLatitude();

    //Длина одного градуса в метрах
    double dParallel = 111320.0;

    //Генерируем два числа в диапазоне от 0 до 1
    Random random = new Random();
    double w = random.nextDouble();
    double t = random.nextDouble();
    //Квадратный корень из w - это расстояние от генерируемой точки до центра круга
    w = distanceInMeters / dParallel * Math.sqrt(w);
    t = 2 * Math.PI * t;
    //Переносим координаты точки расчитанные в системе меридиан-паралель на широту-долготу
    double deltaLongitude = w * Math.cos(t);
    double deltaLatitude = w * Math.sin(t);
    double y = y0 + deltaLatitude;
    // The east-west offset is divided by cos(latitude) because meridians converge: at 60°
    // latitude, 0.001° becomes 0.002° of longitude.
    double x = x0 + deltaLongitude / Math.cos(Math.toRadians(y0));

    //Полученная точка
    Location point = new Location(center);
    // The copy constructor keeps the centre's other fields, so only the coordinates change.
    point.setLatitude(y);
    point.setLongitude(x);

    return point;
  }

  public static LatLng findExtremePoint(GeoPoint2[] points, CardinalDirection boundingLine) {
    LatLng result = null;

    if ((points == null) || (points.length <= 0)) {
      return result;
    }

    // Null vertices are skipped, and the strict comparison keeps the first of tied extremes. If
    // every entry is null, the result is null.
    for (GeoPoint2 vertexPoint : points) {
      if (vertexPoint != null) {
        switch (boundingLine) {
          case EAST:
            if ((result == null) || (vertexPoint.getLongitude() > result.longitude)) {
              result = new LatLng(vertexPoint.getLatitude(), vertexPoint.getLongitude());
            }
            break;
          case WEST:
            if ((result == null) || (vertexPoint.getLongitude() < result.longitude)) {
              result = new LatLng(vertexPoint.getLatitude(), vertexPoint.getLongitude());
            }
            break;
          case NORTH:
            if ((result == null) || (vertexPoint.getLatitude() > result.latitude)) {
              result = new LatLng(vertexPoint.getLatitude(), vertexPoint.getLongitude());
            }
            break;
          case SOUTH:
            if ((result == null) || (vertexPoint.getLatitude() < result.latitude)) {
              result = new LatLng(vertexPoint.getLatitude(), vertexPoint.getLongitude());
            }
            break;
        }
      }
    }

    return result;
  }

  /**
   * Возвращает географическую точку, лежащую в центре зоны по представленным вершинам.
   *
   * @param points Массив координат вершин зоны.
   * @return Точка, лежащая в центре зоны.
   */
  public static LatLng getCenter(GeoPoint2[] points) {
    // Two or more points give the centre of their bounding box, not the polygon's centroid:
    // (55,37) and (56,38) give (55.5,37.5).
    if ((points != null) && (points.length > 1)) {
      LatLngBounds.Builder centerBuilder = new LatLngBounds.Builder();

      for (GeoPoint2 vertexPoint : points) {
        if (vertexPoint != null) {
          centerBuilder.include(new LatLng(vertexPoint.getLatitude(), vertexPoint.getLongitude()));
        }
      }

      // If every vertex is null, nothing is included and LatLngBounds.Builder.build throws
      // IllegalStateException.
      return centerBuilder.build().getCenter();
    } else if ((points != null) && (points.length == 1)) {
      return new LatLng(points[0].getLatitude(), points[0].getLongitude());
    }

    return null;
  }

  /**
   * The order of preference is the active order's first route point (only with useCurrentOrder),
   * then the draft's departure, then the active order's first route point again, then the
   * map-settings default; onlyRealPosition replaces the default with null.
   */
  public static Location getCurrentLocation(boolean onlyRealPosition, boolean useCurrentOrder) {
    Location derivedProviderLocation;

    //Если есть активный заказ - используем его координаты
    if (useCurrentOrder) {
      Order orderProvider = OrderManager.getInstance().getCurrentOrder();
      AddressData departureAddressSupplier =
          orderProvider != null ? orderProvider.getFirstRoutePoint() : null;

      if (departureAddressSupplier != null && departureAddressSupplier.isValid()) {
        derivedProviderLocation = new Location("");
        derivedProviderLocation.setLatitude(departureAddressSupplier.getLatitude());
        derivedProviderLocation.setLongitude(departureAddressSupplier.getLongitude());

        return derivedProviderLocation;
      }
    }

    Order2 currentOrder = OrderManager.getInstance().getDraft();

    Location defaultLocation = getDefaultLocation();

    if (currentOrder == null) {
      // With no draft, the active order is not consulted again, so when useCurrentOrder is false
      // the result is the default, or null under onlyRealPosition.
      return onlyRealPosition ? null : defaultLocation;
    }

    AddressBeforeCreating departureAddress = currentOrder.getDeparture();

    if (departureAddress == null) {
      // A draft without a departure falls back to the active order's first route point, wrapped as
      // AddressBeforeCreating so its validity is checked below.
      Order orderProvider = OrderManager.getInstance().getCurrentOrder();

      AddressData departureAddressSupplier =
          orderProvider != null ? orderProvider.getFirstRoutePoint() : null;

      departureAddress =
          departureAddressSupplier != null ? new AddressBeforeCreating(departureAddressSupplier)
              : null;
    }

    Location location;
    if (departureAddress == null || !departureAddress.isValid()) {
      location = onlyRealPosition ? null : defaultLocation;
    } else {
      location = new Location("");
      location.setLatitude(departureAddress.getLatitude());
      location.setLongitude(departureAddress.getLongitude());
    }

    return location;
  }

  /**
   * Возвращает координаты по умолчанию из настроек карты.
   */
  private static Location getDefaultLocation() {
    MapSettings mapSettings = MapSettings.getInstance();
    Location location = new Location("");
    location.setLatitude(mapSettings.getDefaultLatitude());
    location.setLongitude(mapSettings.getDefaultLongitude());

    return location;
  }

  /**
   * Возвращает центр точек последнего заказа, либо точку по умолчанию из настроек карты.
   */
  public static GeoPoint2 getLastOrderPoint() {
    GeoPoint2 resultSupplier = null;

    OrdersHistoryItem lastOrder = AppSession.getInstance().getCurrentItem();

    if (lastOrder == null) {
      return LocationProvider.getInstance().getDefaultPosition();
    }

    AddressData departureAddress = lastOrder.getDepartureAddress();
    List<AddressData> addresses = lastOrder.getStopsAddress();
    AddressData arrivalAddress = lastOrder.getArrivalAddress();

    ArrayList<GeoPoint2> points = lastOrder.getOrderTrack();
    // Copied so the points added below do not change the order's own track list.
    points = new ArrayList<>(points);

    if ((departureAddress != null) && (departureAddress.isValid())) {
      GeoPoint2 departure = new GeoPoint2(departureAddress.getLatitude(),
          departureAddress.getLongitude());

      // contains relies on GeoPoint2 equality, so a departure already on the track is not added
      // twice.
      if (!points.contains(departure)) {
        points.add(departure);
      }
    }

    // Stop addresses skip only null entries and have no isValid check, unlike departure and
    // arrival.
    if (!addresses.isEmpty()) {
      for (final AddressData address : addresses) {
        if (address != null) {
          GeoPoint2 waypoint = new GeoPoint2(address.getLatitude(), address.getLongitude());
          if (!points.contains(waypoint)) {
            points.add(waypoint);
          }
        }
      }
    }

    if ((arrivalAddress != null) && (arrivalAddress.isValid())) {
      GeoPoint2 arrival = new GeoPoint2(arrivalAddress.getLatitude(),
          arrivalAddress.getLongitude());
      if (!points.contains(arrival)) {
        points.add(arrival);
      }
    }

    if (points.isEmpty()) {
      return LocationProvider.getInstance().getDefaultPosition();
    }

    GeoPoint2[] lastOrderPoints = new GeoPoint2[points.size()];
    points.toArray(lastOrderPoints);

    // A single point is returned as it is; two or more are reduced to their bounding-box centre.
    if (lastOrderPoints.length == 1) {
      return lastOrderPoints[0];
    }

    LatLng lastOrderPoint = getCenter(lastOrderPoints);

    if (lastOrderPoint != null) {
      resultSupplier = new GeoPoint2(lastOrderPoint.latitude, lastOrderPoint.longitude);
    }

    return resultSupplier != null ? resultSupplier : LocationProvider.getInstance().getDefaultPosition();
  }

  /**
   * Возвращает среднюю точку между двумя точками, округлённую до 6 знаков.
   *
   * @param lat1 широта первой точки
   * @param lon1 долгота первой точки
   * @param lat2 широта второй точки
   * @param lon2 долгота второй точки
   * @return Средняя точка.
   */
  public static GeoPoint2 destinationPoint(double lat1, double lon1, double lat2,
      double lon2) {
    // Computes the great-circle midpoint, not a destination, and rounds it to six decimals. bx and
    // by place the second point relative to the first point's meridian; for example, (0,0) and
    // (0,90) give (0,45).
    double deltaLonRadians = Math.toRadians(lon2 - lon1);
    double lat1Radians = Math.toRadians(lat1);
    double lat2Radians = Math.toRadians(lat2);
    double lon1Radians = Math.toRadians(lon1);

    double bx = Math.cos(lat2Radians) * Math.cos(deltaLonRadians);
    double by = Math.cos(lat2Radians) * Math.sin(deltaLonRadians);

    double midLatRadians = Math.atan2(Math.sin(lat1Radians) + Math.sin(lat2Radians),
        Math.sqrt((Math.cos(lat1Radians) + bx) * (Math.cos(lat1Radians) + bx) + by * by));
    double midLonRadians = lon1Radians + Math.atan2(by, Math.cos(lat1Radians) + bx);

    return new GeoPoint2(NumberUtils.round(Math.toDegrees(midLatRadians), 6),
        NumberUtils.round(Math.toDegrees(midLonRadians), 6));
  }

  /**
   * Bearing in degrees east of true north from Location.bearingTo; null or equal points return 0,
   * the same value as due north.
   */
  public float bearingBetween(LatLng startPoint, LatLng endPoint) {
    if ((startPoint != null) && (endPoint != null) && !startPoint.equals(endPoint)) {
      Location startLocation = new Location("");
      startLocation.setLatitude(startPoint.latitude);
      startLocation.setLongitude(startPoint.longitude);

      Location endLocation = new Location("");
      endLocation.setLatitude(endPoint.latitude);
      endLocation.setLongitude(endPoint.longitude);

      return startLocation.bearingTo(endLocation);
    }

    return 0;
  }

  /**
   * Линейная интерполяция координат для анимации.
   */
  public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
    @Override
    public LatLng evaluate(float t, LatLng startValue, LatLng endValue) {
      // Plain linear blending in degrees with no wrap at ±180°: halfway between longitudes 170 and
      // -170 gives 0, the long way round.
      double lat = startValue.latitude + ((endValue.latitude - startValue.latitude) * t);
      double lng = startValue.longitude + ((endValue.longitude - startValue.longitude) * t);

      return new LatLng(lat, lng);
    }
  }

  public static boolean latLngEquals(LatLng a, LatLng b) {
    // Exact double comparison; two nulls compare as not equal.
    return (a != null) && (b != null) && (a.latitude == b.latitude) && (a.longitude == b.longitude);
  }

  /**
   * Chooses which extreme findExtremePoint looks for.
   */
  public enum CardinalDirection {
    SOUTH,
    NORTH,
    WEST,
    EAST
  }
}
