/*
 * Static helpers for order screens. They test whether an Order's or Order2's route is usable and
 * decide whether a polled order's route, stops or route geometry differ from the current one. They
 * also build fresh lists of rating choices and check whether a stored update time has passed the
 * waiting limit. fillOrderDraft copies a summary, a server response and values read from several
 * singletons into an existing OrderCreationState and returns that same object. No method keeps
 * state of its own; results depend on the arguments and on the singletons each method reads.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mapmodel.GeoPoint2;

import app.util.DateParser;
import app.util.NumberUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;

import app.order2.Order;
import app.order2.Order2;
import app.order2.OrderOption;

import app.crew.CrewTypeManager;

import requirements.RequirementsManager;

import vtm.VtmGroupProvider;

import time.TimeProvider;

public class OrderHelper {

    /**
     * Needs a non-null order with at least two route points. Null points are skipped, and the
     * first point that fails isValid makes the result false. A route of [valid, null] still
     * passes, because the size check counts the null entry.
     */
    public static boolean isRouteValid(Order order) {
        if (order == null) {
            return false;
        }

        List<AddressData> addresses = order.getRoutePoints();
        if (addresses == null || addresses.size() < 2) {
            return false;
        }

        for (AddressData addressData : addresses) {
            if (addressData == null) {
                continue;
            }

            if (!addressData.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Follows the same rule as isRouteValid, but over summary addresses, where a point counts only
     * when hasCoordinates is true. Null entries are skipped but still count toward the minimum of
     * two.
     */
    public static boolean isSummaryRouteValid(Order2 summaryOrder) {
        if (summaryOrder == null) {
            return false;
        }

        List<AddressBeforeCreating> addresses = summaryOrder.getAddresses();
        if (addresses == null || addresses.size() < 2) {
            return false;
        }

        for (AddressBeforeCreating address : addresses) {
            if (address == null) {
                continue;
            }

            if (!address.hasCoordinates()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Always returns a new, non-null list, which is empty for null or empty input. Each entry is a
     * new AddressBeforeCreating built by the copy constructor, so the draft holds its own element
     * objects rather than the summary's.
     */
    private static List<AddressBeforeCreating> copyPoints(List<AddressBeforeCreating> stops) {
        List<AddressBeforeCreating> copy;

        if (stops == null || stops.isEmpty()) {
            copy = new ArrayList<>();
        } else {
            copy = new ArrayList<>();

            for (AddressBeforeCreating address : stops) {
                AddressBeforeCreating addressCopy = new AddressBeforeCreating(address);
                copy.add(addressCopy);
            }
        }

        return copy;
    }

    /**
     * Unlike copyPoints, null or empty input gives null rather than an empty list. Otherwise each
     * requirement is rebuilt by its copy constructor, in the same order.
     */
    private static List<Requirement> copyRequirements(List<Requirement> requirements) {
        List<Requirement> copy = null;

        if (requirements == null || requirements.isEmpty()) {
            return null;
        } else {
            copy = new ArrayList<>();

            for (Requirement requirement : requirements) {
                Requirement reqCopy = new Requirement(requirement);
                copy.add(reqCopy);
            }
        }

        return copy;
    }

    /**
     * An anonymous ArrayList subclass filled by an instance initializer. Every call gives a new
     * list of four options, for indices 0 to 3, each with the flag false.
     */
    public static List<OrderOption> createBadChoices() {
        return new ArrayList<OrderOption>() {
            {
                add(new OrderOption(R.string.finish_order_choice_0_bad_msg, false));
                add(new OrderOption(R.string.finish_order_choice_1_bad_msg, false));
                add(new OrderOption(R.string.finish_order_choice_2_bad_msg, false));
                add(new OrderOption(R.string.finish_order_choice_3_bad_msg, false));
            }
        };
    }

    /**
     * Same shape as createBadChoices, using the four good-message strings. Each call returns a
     * separate list.
     */
    public static List<OrderOption> createGoodChoices() {
        return new ArrayList<OrderOption>() {
            {
                add(new OrderOption(R.string.finish_order_choice_0_good_msg, false));
                add(new OrderOption(R.string.finish_order_choice_1_good_msg, false));
                add(new OrderOption(R.string.finish_order_choice_2_good_msg, false));
                add(new OrderOption(R.string.finish_order_choice_3_good_msg, false));
            }
        };
    }

    /**
     * Fills prevCreationState in place and returns it. When any argument is null it returns null
     * without touching anything. Stops and requirements are stored as copies; the other fields
     * come from summary, the response and the crew-type, payment and VTM singletons.
     */
    public static OrderCreationState fillOrderDraft(OrderForCreatingResponse serverResponse,
                                                    Order2 summary,
                                                    OrderCreationState prevCreationState) {
        if (serverResponse == null || summary == null || prevCreationState == null) {
            return null;
        }

        prevCreationState.setStops(copyPoints(summary.getAddresses()));

        // The estimated time and the requirement filter below both use the crew type currently set
        // in CrewTypeManager.
        int crewId = CrewTypeManager.getInstance().getCurrentCrewTypeId();
        prevCreationState.setEstimatedTime(crewId);

        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> requirements = RequirementsManager
                .getInstance()
                .getFilteredRequirements(crewType, false, true);

        prevCreationState.setRequirements(copyRequirements(requirements));
        prevCreationState.setDestinationAddress(summary.getDestinationAddress());
        prevCreationState.setSourceAddress(summary.getSourceAddress());
        prevCreationState.setClientName(summary.getClientName());
        prevCreationState.setCreatedAt(summary.getCreatedAt());
        prevCreationState.setResponseData(serverResponse.data);

        // The draft is valid only when the response has data and that data allows creation. A
        // response with null data gives false and still stores null as the response data.
        boolean orderValid = serverResponse.data != null && serverResponse.data.canCreateOrder;
        prevCreationState.setValid(orderValid);

        prevCreationState.setTrip(summary.getTrip());

        // Payment-related fields change only when PaymentManager has options. With null options,
        // the values from the previous state are kept.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            prevCreationState.setConfirmed(paymentOptions.isCashPayment());
            prevCreationState.setCancelable(paymentOptions.isCashlessPayment());
            prevCreationState.setFinished(paymentOptions.isCardPayment());
            prevCreationState.setNote(paymentOptions.getSelectedCardId());
            prevCreationState.setLoading(paymentOptions.isUseBonus());
        }

        prevCreationState.setComment(VtmGroupProvider.getInstance().getVtmKey());

        return prevCreationState;
    }

    /**
     * Returns false when either order is null or both route lists are null. Returns true when only
     * one list is null or the sizes differ. Otherwise points are compared by index, and pairs with
     * a null or invalid side are skipped, so a point that turns from invalid to valid does not
     * count as a change.
     */
    public static boolean isRouteChanged(Order currentOrder, Order updateOrder) {
        if (currentOrder == null || updateOrder == null) {
            return false;
        }

        List<AddressData> oldAddresses = currentOrder.getRoutePoints();
        List<AddressData> newAddresses = updateOrder.getRoutePoints();

        if (oldAddresses == null && newAddresses == null) {

            return false;
        } else if (oldAddresses == null && newAddresses != null) {

            return true;
        } else if (newAddresses == null && oldAddresses != null) {

            return true;
        }

        if (oldAddresses.size() != newAddresses.size()) {

            return true;
        }

        for (int i = 0, size = newAddresses.size(); i < size; ++i) {
            AddressData oldAddr = oldAddresses.get(i);
            AddressData newAddr = newAddresses.get(i);

            if (oldAddr == null || newAddr == null) {
                continue;
            }

            if (!oldAddr.isValid() || !newAddr.isValid()) {
                continue;
            }

            // Coordinates are compared with six decimal places
            double oldLat = NumberUtils.round(oldAddr.getLatitude(), 6);
            // For example, latitudes 55.7512344 and 55.7512341 both round to 55.751234 and compare
            // equal, while 55.751234 and 55.751235 differ.
            double oldLng = NumberUtils.round(oldAddr.getLongitude(), 6);

            double newLat = NumberUtils.round(newAddr.getLatitude(), 6);
            double newLng = NumberUtils.round(newAddr.getLongitude(), 6);

            int latRes = Double.compare(oldLat, newLat);
            int lngRes = Double.compare(oldLng, newLng);

            if (latRes != 0 || lngRes != 0) {

                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isRouteChanged, a null old list always counts as changed, even when the new list is
     * also null. An empty list counts as changed only against a non-empty one, so two empty lists
     * give false. Matching entries are compared with isSameAs, and pairs with a null side are
     * skipped.
     */
    public static boolean isStopsChanged(Order currentOrder, Order updateOrder) {
        if (currentOrder == null || updateOrder == null) {
            return false;
        }

        List<AddressData> oldAddresses = currentOrder.getRoutePoints();
        List<AddressData> newAddresses = updateOrder.getRoutePoints();

        // && binds tighter than ||, so this reads: old is null, or old is empty while new is
        // non-empty.
        boolean nullChanged = oldAddresses == null || oldAddresses.isEmpty() && newAddresses != null && !newAddresses.isEmpty();
        // If the line above gave false, oldAddresses is non-null here, so calling isEmpty on it is
        // reached only with a real list.
        nullChanged = nullChanged || newAddresses == null || newAddresses.isEmpty() && !oldAddresses.isEmpty();

        if (nullChanged) {

            return true;
        }

        final int size = oldAddresses.size();
        if (size != newAddresses.size()) {

            return true;
        }

        for (int i = 0; i < size; ++i) {
            AddressData oldAddress = oldAddresses.get(i);
            AddressData newAddress = newAddresses.get(i);

            if (oldAddress == null || newAddress == null) {
                continue;
            }

            if (!oldAddress.isSameAs(newAddress)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when either array is null and true when the lengths differ. Equal lengths must
     * be at least one, because element 0 and the last element are read before any loop.
     */
    public static boolean areSegmentsChanged(GeoPoint2[] currentSegments, GeoPoint2[] updateSegments) {
        if (currentSegments == null || updateSegments == null) {
            return false;
        }

        if (currentSegments.length != updateSegments.length) {
            return true;
        }

        final int size = currentSegments.length;

        GeoPoint2 oldStart = currentSegments[0];
        GeoPoint2 newStart = updateSegments[0];

        GeoPoint2 oldFinish = currentSegments[size - 1];
        GeoPoint2 newFinish = updateSegments[size - 1];

        // checkDirect holds when either end matches in place. The reversed comparison is used only
        // when neither end matches in place but both match crosswise. For example, old [A, B, C]
        // and new [C, B, A] give checkReverse true and compare as unchanged.
        boolean checkDirect = oldStart.equals(newStart) || oldFinish.equals(newFinish);
        boolean checkReverse = oldStart.equals(newFinish) && oldFinish.equals(newStart);

        // A route with swapped ends is compared against the reversed update
        if (!checkDirect && checkReverse) {
            for (int i = 0; i < size; ++i) {
                GeoPoint2 oldPoint = currentSegments[i];
                GeoPoint2 newPoint = updateSegments[size - 1 - i];

                if (!oldPoint.equals(newPoint)) {
                    return true;
                }
            }
        } else {
            // In-order comparison, also reached when only one end matches; [A, B, C] against [A,
            // D, C] reports a change at index 1.
            for (int i = 0; i < size; ++i) {
                GeoPoint2 oldPoint = currentSegments[i];
                GeoPoint2 newPoint = updateSegments[i];

                if (!oldPoint.equals(newPoint)) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A missing time or a zero limit gives true. Otherwise the result is true once the adjusted
     * current time is no longer before the update time plus the limit in minutes. For example, an
     * update at 12:00 with a limit of 5 gives true from 12:05.
     */
    public static boolean isTimeExpired(String prevUpdateTime) {
        if (TextUtils.isEmpty(prevUpdateTime)) {
            return true;
        }

        int limitCount = OrderManager.getInstance().getWaitingTimeLimit();
        if (limitCount == 0) {
            return true;
        }

        // The parsed update time is moved forward by the limit in minutes. The current time goes
        // through TimeProvider.toServerTime before it is compared with it.
        Calendar updateCalendar = DateParser.parseCalendar(prevUpdateTime);
        updateCalendar.add(Calendar.MINUTE, limitCount);

        Date now = new Date();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(TimeProvider.getInstance().toServerTime(now));

        return !currentCalendar.before(updateCalendar);
    }

    /**
     * The card payment of a finished order is still going through.
     */
    public static boolean isPaymentPending(String status) {
        // Because the constant is the receiver of equals, a null status gives false instead of
        // throwing.
        return "pending".equals(status);
    }
}
