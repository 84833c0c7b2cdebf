/*
 * Models one taxi order on the client. The response constructor copies a server state response
 * field by field. Pricing, pickup and crew locations, nearby crews and refused crew ids are
 * client-side values set later through setters. Many predicates are derived from the state string,
 * tested directly or against the static state lists, together with ownership, pay system and
 * assignment fields. Time helpers parse the arrival or scheduled time, shift between server and
 * device clocks through TimeProvider, and compare with now. compareTo places immediate orders
 * ahead of pre-orders, then sorts by created or scheduled time.
 */
package app.order2;

import android.location.Location;
import android.text.TextUtils;

import clientinfo.ClientInfoProvider;

import app.util.DateParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import time.TimeProvider;

import logging.ErrorReporter;

import application.ApplicationProvider;

import app.address3.AddressData;
import app.city.CityInfo;
import mapmodel.GeoPoint2;
import crew.Crew;
import route.Destination;
import ni.PriceInfo;
import app.version.AppVersion;
import requirementvalues.RequirementValue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class Order implements OrderSource, Comparable<Order> {
    /**
     * Each state set is built fresh on every call as an unmodifiable list, so callers only test
     * membership with contains; adding to it throws UnsupportedOperationException. The
     * double-brace initializer makes an anonymous ArrayList subclass that holds the strings.
     */
    public static List<String> statesWaitingConfirm() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    /**
     * Holds only the two states before a car is assigned. isTimeEditable uses it, so a pre-order's
     * time can change only in new or in_queue.
     */
    public static List<String> statesInQueue() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
        }});
    }

    /**
     * Holds the same six states as statesCrewAtPlace in a different order, so contains gives the
     * same answer for both.
     */
    public static List<String> statesCrewMoving() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
        }});
    }

    public static List<String> statesCrewAtPlace() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("moving_to_source_address");
        }});
    }

    public static List<String> statesDriverRefused() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    public static List<String> statesInProgress() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("moving_to_source_address");
            add("crew_at_place");
            add("client_inside");
        }});
    }

    /**
     * Read by isChatAvailable and isCrewVisible. in_queue is included, so an order back in the
     * queue still counts once it carries a crew id or crew phone; new is excluded.
     */
    public static List<String> statesAfterAssigned() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
            add("in_queue");
        }});
    }

    /**
     * Every state up to settling the fare, plus calc_completed and pay_type_defined; finished and
     * aborted are absent.
     */
    public static List<String> statesPayable() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("moving_to_source_address");
            add("pay_type_defined");
        }});
    }

    /**
     * Unlike statesFinishing, this holds the end states aborted and driver_refused, but none of
     * the states before the car is at the place.
     */
    public static List<String> statesCompleting() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }


    /**
     * Runs from in_queue through finished; new and aborted are left out.
     */
    public static List<String> statesFinishing() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("in_queue");
            add("crew_assigned");
            add("moving_to_source_address");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }});
    }

    /**
     * Key under which OrderCache stores the order; a placeholder gets it through setOrderId.
     */
    private long orderId;
    /**
     * Client-side value that the response constructor never fills. OrderCache.updateOrders copies
     * it, with pricing, crews, crewLocation and refusedIds, from the old selected order to its
     * refreshed instance.
     */
    private Location pickupLocation;
    /**
     * Server-time string parsed with DateParser by the arrival helpers; null or empty means no
     * arrival is known.
     */
    private String arrivalTime;
    private String createdDate;
    /**
     * Parsed with the pattern yyyyMMddHHmmss by isPreorderDue and compareTo.
     */
    private String scheduledTime;
    private boolean preorder;
    private boolean online;
    private boolean completed;
    private String description;
    private double cost;
    private double distance;
    private String address;
    private String state;
    private String paymentType;
    /**
     * Ordered route: the first entry is read as the start and the last as the end. The default
     * constructor starts it empty, and the response constructor replaces it with the response's
     * list.
     */
    private List<AddressData> routePoints;
    private int pointId;
    /**
     * The crew chosen for the order. getSourcePoint may hide it in the new state; getDriverId and
     * isCrewSelected read it directly.
     */
    private Crew sourcePoint;
    /**
     * How many minutes before scheduledTime isPreorderDue starts returning true.
     */
    private int preorderMinutes;
    private String tariffCode;

    /**
     * Refused crew point ids
     */
    private List<Integer> refusedIds;
    private Feedback feedback;
    private List<RequirementValue> extraServices;
    private String clientPhone;
    private String carModel;
    private int clientId;
    private Destination destinationPoint;
    private String paymentNote;
    private int passengerCount;

    private long updateTime;
    private boolean gpsEnabled;
    private PriceInfo pricing;
    private String tariffName;
	private double price;
	private boolean priceFixed;
	private boolean priceNegotiable;
	private String routeInfo;

    /**
     * Способ оплаты заказа
     */
    private OrdersHistoryItem.PaySystem paySystem;

    private boolean nightRate;

    /**
     * Предоплаченный заказ
     */
    private boolean hasPriorityCrew;

    //Флаг заказа автоматического назначения
    private boolean autoAccept;

    /**
     * Null is read as normal ownership and as neither family role.
     */
    private OrderForStateResponse.Ownership ownership;

    //id автомобиля
    private int assignedCrewId = -1;

    //телефон водителя
    private String crewPhone;

    /**
     * Список свободных машин
     */
    private List<GeoPoint2> freeCrews;
    /**
     * все машины
     */
    private GeoPoint2[] crews;
    /**
     * Stored as set; getBusyCrews filters out null and invalid points on each read.
     */
    private List<GeoPoint2> busyCrews;

    /**
     * Отображение заказа в списке
     */
    private boolean visible = true;

    /**
     * Выбранная машина
     */
    private GeoPoint2 crew;

    private boolean needsConfirm;

    /**
     * Местонахождение машины
     */
    private Location crewLocation;

    //Статус заказа
    private String statusText;

    //рейтинг заказа
    private int rating;

    //флаг с сервера
    private boolean urgent;

    //комментарий по заказу
    private String comment;

    private List<OrderOption> options;

    private List<Requirement> requirements;

    private CityInfo tariff;

    private int crewGroupId;
    private String finishTime;
    private String paymentStatus;
    private long duration;
    private GeoPoint2[] route;
    private boolean modified;
    private boolean addressesChanged;
    private boolean carMoved;
    private long waitingTime;
    private double waitingCost;
    private String costDetails;

    /**
     * Starts with an empty refused list, an empty route and no assigned car (-1), so the add and
     * read helpers work before any server data arrives. The placeholder made by
     * OrderCache.selectOrder relies on this.
     */
    public Order() {
        refusedIds = new ArrayList<>();
        //initially it should be shown
        visible = true;
        assignedCrewId = -1;
        routePoints = new ArrayList<>();
    }

    /**
     * this() runs first, so refusedIds already exists and assignedCrewId stays -1 unless the
     * response carries an id.
     */
    public Order(OrderForStateResponse orderData) {
        this();
        this.orderId = orderData.getOrderId();
        this.arrivalTime = orderData.getArrivalTime();
        this.createdDate = orderData.getCreatedDate();
        // The scheduled time is also taken from the response's arrival time, so both fields start
        // out equal.
        this.scheduledTime = orderData.getArrivalTime();
        this.preorder = orderData.isPreorder();
        this.online = orderData.isOnline();
        this.completed = orderData.isCompleted();
        this.description = orderData.getDescription();
        this.cost = orderData.getCostInfo().getCost();
        this.distance = orderData.getCostInfo().getDistance();
        this.address = orderData.getAddress();
        this.state = orderData.getState();
        this.paymentType = orderData.getPaymentType();
        // Replaces the empty list from this() with the list object the response returns.
        this.routePoints = orderData.getRoutePoints();
        this.pointId = orderData.getPointId();
        this.sourcePoint = orderData.getSourcePoint();
        this.preorderMinutes = orderData.getPreorderMinutes();
        this.tariffCode = orderData.getTariffCode();
        this.feedback = orderData.getFeedback();
        this.extraServices = orderData.getExtraServices();
        this.clientPhone = orderData.getClientPhone();
        this.carModel = orderData.getCarModel();
        this.clientId = orderData.getClientId();
        this.destinationPoint = orderData.getDestination();
        this.paymentNote = orderData.getPaymentNote();
        this.passengerCount = orderData.getPassengerCount();
        this.updateTime = orderData.getUpdateTime();
        this.gpsEnabled = orderData.isGpsEnabled();
        this.pricing = orderData.getPricing();
        this.price = orderData.getCostInfo().getPrice();
        this.priceFixed = orderData.getCostInfo().isPriceFixed();
        this.priceNegotiable = orderData.getCostInfo().isPriceNegotiable();
        this.tariffName = orderData.getTariffName();
        this.routeInfo = orderData.getRouteInfo();

        // Without auto payment, paySystem stays null, so isPaidByCard and isTipsAllowed return
        // false.
        if (orderData.getAutoPayment() != null) {
            this.paySystem = orderData.getAutoPayment().getPaySystem();
        }
        this.nightRate = orderData.isNightRate();
        // The prepaid flag is stored in hasPriorityCrew and read back by isPrepaid.
        this.hasPriorityCrew = orderData.isPrepaid();

        this.ownership = orderData.getOwnership();

        // A null id or phone leaves the defaults -1 and null, which isUnassigned reads as no car.
        if (orderData.getAssignedCrewId() != null)
            this.assignedCrewId = orderData.getAssignedCrewId();
        if (orderData.getCrewPhone() != null)
            this.crewPhone = orderData.getCrewPhone();

        this.statusText = orderData.getStatusText();
        this.rating = orderData.getRating();
        this.urgent = orderData.isUrgent();
        this.comment = orderData.getComment();
        this.crewGroupId = orderData.getCrewGroupId();
        this.finishTime = orderData.getFinishTime();
        this.paymentStatus = orderData.getPaymentStatus();
        this.duration = orderData.getTripTime();
        this.route = orderData.getRoute();
    }

    /**
     * Returns copies of the active, non-null points. An absent or empty route gives null, but a
     * route with no active point gives an empty list, so callers must handle both.
     */
    public List<AddressData> getActiveRoutePoints() {
        List<AddressData> pp = new ArrayList<>();
        if (routePoints != null && !routePoints.isEmpty()) {
            for (AddressData point : routePoints) {
                if (point != null && point.isActive()) {
                    pp.add(new AddressData(point));
                }
            }
            return pp;
        }
        return null;
    }

    /**
     * Drops the first and last entries and returns the rest in order, as the same objects. With
     * points A, B, C, D the result is B, C. With two or fewer points it is an empty list, never
     * null.
     */
    public List<AddressData> getMiddleRoutePoints() {
        List<AddressData> pp = new ArrayList<>();
        if (routePoints != null && routePoints.size() > 2) {
            int lastPosition = routePoints.size() - 1;
            for (int i = 1; i < lastPosition; i++) {
                pp.add(routePoints.get(i));
            }
            return pp;
        }
        return pp;
    }

    public AddressData getFirstRoutePoint() {
        if (routePoints != null && routePoints.size() > 0) {
            AddressData p1 = routePoints.get(0);
            return p1;
        }
        return null;
    }

    /**
     * Needs at least two points: a one-point route has a start but no last point, so this returns
     * null rather than repeating the first.
     */
    public AddressData getLastRoutePoint() {
        if (routePoints != null && routePoints.size() > 1) {
            AddressData p1 = routePoints.get(routePoints.size() - 1);
            return p1;
        }
        return null;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isNeedsConfirm() {
        return needsConfirm;
    }

    public void setNeedsConfirm(boolean needsConfirm) {
        this.needsConfirm = needsConfirm;
    }

    public List<OrderOption> getOptions() {
        return options;
    }

    public void setOptions(List<OrderOption> options) {
        this.options = options;
    }

    public PriceInfo getPricing() {
        return pricing;
    }

    public void setPricing(PriceInfo pricing) {
        this.pricing = pricing;
    }

    @Override
    public long getOrderId() {
        return orderId;
    }

    /**
     * Compares the arrival time with the current moment shifted to server time. More than a minute
     * left gives whole minutes, truncated: 150000 ms left gives 2 minutes. A minute or less,
     * including a time already past, gives the arrive-now text. An empty arrival time gives null.
     */
    public String getArrivalText() {
        String result = null;
        if (!TextUtils.isEmpty(arrivalTime)) {
            final long currentTime = TimeProvider.getInstance().toServerTime(new Date()).getTime();
            final long orderTime = DateParser.parse(arrivalTime).getTime();
            final long left = orderTime - currentTime;

            if (left > (1000 * 60)) {
                long minutes = left / (1000 * 60);
                result = TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else {
                result = TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return result;
    }

    /**
     * Performs the same calculation as getArrivalText, over scheduledTime.
     */
    public String getScheduledArrivalText() {
        String result = null;
        if (!TextUtils.isEmpty(scheduledTime)) {
            final long currentTime = TimeProvider.getInstance().toServerTime(new Date()).getTime();
            final long orderTime = DateParser.parse(scheduledTime).getTime();
            final long left = orderTime - currentTime;

            if (left > (1000 * 60)) {
                long minutes = left / (1000 * 60);
                result = TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else {
                result = TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return result;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setCrews(GeoPoint2[] crews) {
        this.crews = crews;
    }

    public GeoPoint2[] getCrews() {
        return crews;
    }

    public void setCrew(GeoPoint2 crew) {
        this.crew = crew;
    }

    public GeoPoint2 getCrew() {
        return crew;
    }

    public void setFreeCrews(List<GeoPoint2> crews) {
        this.freeCrews = crews;
    }

    /**
     * Returns null unless the list is set and either the state is in_queue or preorderCheck is
     * true. Otherwise it returns a new array of the non-null, valid points, which may be empty.
     */
    public GeoPoint2[] getFreeCrews(boolean preorderCheck) {
        GeoPoint2[] result = null;
        if (this.freeCrews != null && (this.state != null && this.state.equals("in_queue") || preorderCheck)) { // добавляются машины только если в очереди или предварительный
            List<GeoPoint2> list = new ArrayList<>();
            for (GeoPoint2 p : this.freeCrews) {
                if (p != null) {
                    if (p.isValid()) {
                        list.add(p);
                    }
                }
            }
            result = list.toArray(new GeoPoint2[list.size()]);
        }
        return result;
    }

    public void setBusyCrews(List<GeoPoint2> crews) {
        this.busyCrews = crews;
    }

    /**
     * Unlike getFreeCrews, there is no state check: any set list yields its non-null, valid
     * points, and an unset list yields null.
     */
    public GeoPoint2[] getBusyCrews() {
        GeoPoint2[] result = null;
        if (this.busyCrews != null) {
            List<GeoPoint2> list = new ArrayList<>();
            for (GeoPoint2 p : this.busyCrews) {
                if (p != null) {
                    if (p.isValid()) {
                        list.add(p);
                    }
                }
            }
            result = list.toArray(new GeoPoint2[list.size()]);
        }
        return result;
    }

    public void setCrewLocation(Location crewLocation) {
        this.crewLocation = crewLocation;
    }

    public Location getCrewLocation() {
        return crewLocation;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public double getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getState() {
        return state;
    }

    /**
     * Every Order reports CREATED, whatever its state.
     */
    @Override
    public OrderType getType() {
        return OrderType.CREATED;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public List<AddressData> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(List<AddressData> routePoints) {
        this.routePoints = routePoints;
    }

    public int getPointId() {
        return pointId;
    }

    /**
     * In the new state the crew is exposed only while isEditable holds, which needs a pre-order
     * with a crew and an app version below 1.12. In any other state, including a null state, the
     * stored crew is returned as is.
     */
    public Crew getSourcePoint() {
        Crew result = null;

        if (this.state != null && this.state.equalsIgnoreCase("new")) {
            if (isEditable()) {
                result = sourcePoint;
            }
        } else {
            result = sourcePoint;
        }

        return result;
    }

    /**
     * Splits the cases the opposite way from getSourcePoint: the crew is returned only in the new
     * state, whatever isEditable says.
     */
    public Crew getSourcePointIfNew() {
        Crew result = null;
        if (this.state != null && this.state.equalsIgnoreCase("new")) {
            result = sourcePoint;
        }
        return result;
    }

    public boolean hasSourcePoint() {
        return sourcePoint != null;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public Destination getDestinationPoint() {
        return destinationPoint;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }


    public List<RequirementValue> getExtraServices() {
        return extraServices;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * @param sourcePoint can be null
     */
    public void setSourcePoint(Crew sourcePoint) {
        this.sourcePoint = sourcePoint;
    }

    public String getTariffName() {
        return tariffName;
    }

    public double getPrice() {
        return price;
    }
    
    public boolean isPriceFixed() {
        return priceFixed;
    }

    public boolean isPriceNegotiable() {
        return priceNegotiable;
    }

    public String getRouteInfo() {
        return routeInfo;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    /**
     * Машина не назначена
     */
    public boolean isUnassigned() {
        // Both markers must hold, so a crew phone alone, without an id, already counts as
        // assigned.
        return assignedCrewId == -1 && crewPhone == null;
    }

    //текст расчета стоимости оплаты
    public String getPaymentNote() {
        return paymentNote;
    }

    /**
     * Время начало движения автомобиля близко
     */
    public boolean isArrivingSoon() {
        // Less than a minute to arrival, or an arrival already past (negative left), gives true.
        // An empty or unparseable arrival time gives false.
        final long currentTime = TimeProvider.getInstance().toServerTime(new Date()).getTime();
        final Date arrival = TextUtils.isEmpty(arrivalTime) ? null : DateParser.parse(arrivalTime);
        if (arrival == null) {
            return false;
        }
        final long orderTime = arrival.getTime();
        final long left = (long)(orderTime - currentTime);

        if (left < (1000 * 60)) {
            return true;
        }
        return false;
    }

    /**
     * Наступило ли время подачи предварительного заказа
     */
    public boolean isPreorderDue() {
        // Example: a scheduled 18:00, after conversion to device time, with preorderMinutes 20 is
        // due from just after 17:40. A non-pre-order, a null scheduled time or a parse failure
        // gives false, and the failure is also reported.
        if(!this.preorder)
            return false;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            if(getScheduledTime() != null) {
                Date scheduledTime = format.parse(getScheduledTime());
                scheduledTime = TimeProvider.getInstance().fromServerTime(scheduledTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(scheduledTime);
                // Moves the moment back by the lead time; with preorderMinutes 0 the order is due
                // only after the scheduled time itself.
                calendar.add(Calendar.MINUTE, preorderMinutes * -1);
                return Calendar.getInstance().after(calendar);
            }
        } catch (ParseException e) {
            ErrorReporter.getInstance().reportError(e);
        }
        return false;
    }

    public int getAssignedCrewId() {
        return assignedCrewId;
    }

    /**
     * Способ оплаты по карте?
     */
    public boolean isPaidByCard() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }


    public boolean isPaidByGooglePay() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isNightRate() {
        return nightRate;
    }

    public String getCrewPhone() {
        return crewPhone;
    }

    /**
     * Добавить точку маршрута в список отклоненных
     */
    public void addRefusedPoint(Crew crew) {
        // Null crews are ignored, and an id already present is not added again, so the list keeps
        // each id once.
        if (crew != null) {
            if (!refusedIds.contains(crew.getId())) {
                refusedIds.add(crew.getId());
            }
        }
    }

    public boolean isRefusedPoint(Crew crew) {
        if (crew != null) {
            return refusedIds.contains(crew.getId());
        }
        return false;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<Integer> getRefusedIds() {
        return refusedIds;
    }

    /**
     * Refills the existing list instead of replacing it, so a reference taken earlier from
     * getRefusedIds sees the new contents. ids must be a different list from this order's own: the
     * clear runs first, so passing this order's getRefusedIds() empties it.
     */
    public void setRefusedIds(List<Integer> ids) {
        if (refusedIds == null) {
            refusedIds = new ArrayList<>();
        } else {
            refusedIds.clear();
        }
        if (ids != null && !ids.isEmpty()) {
            refusedIds.addAll(ids);
        }
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    @Override
    public int compareTo(Order another) {
        // Immediate orders sort before pre-orders, whatever their times.
        if (!this.preorder && another.preorder)
            return -1;

        if (this.preorder && !another.preorder)
            return 1;

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            // Two immediate orders compare by creation time and two pre-orders by scheduled time,
            // both parsed as yyyyMMddHHmmss. A missing scheduled time on the other order, or any
            // caught failure, leaves the pair ranked equal (0), and the failure is reported.
            if (!preorder && !another.preorder) {
                Date createdDate = format.parse(this.createdDate);
                Date anotherCreatedDate = format.parse(another.getCreatedDate());
                if (createdDate != null) {
                    return createdDate.compareTo(anotherCreatedDate);
                }
            }

            if (this.preorder && another.preorder) {
                Date scheduledDate = format.parse(this.scheduledTime);
                if (another.getScheduledTime() != null) {
                    Date anotherScheduledDate = format.parse(another.getScheduledTime());
                    if (scheduledDate != null) {
                        return scheduledDate.compareTo(anotherScheduledDate);
                    }
                }
            }
        } catch (ParseException | NullPointerException e) {
            ErrorReporter.getInstance().reportError(e);
        }
        return 0;
    }

    /**
     * Все точки обслужены
     */
    public boolean isAllPointsDone() {
        // Null entries are skipped. The result is true only when the route has at least one entry
        // and every non-null entry is done, so a null or empty route gives false.
        if (routePoints != null && !routePoints.isEmpty()) {
            for (AddressData point : routePoints) {
                if (point != null) {
                    if (!point.isDone()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public String getComment() {
        return comment;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getRating() {
        return rating;
    }

    public boolean isCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    //заказ рассчитан, оплачен или завершён
    public boolean isFinishedState() {
        // aborted is not among these states, so an aborted order gives false here.
        return "calc_completed".equals(state) ||
                "pay_type_defined".equals(state) ||
                "finished".equals(state);
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    /**
     * Являемся ли мы владельцем этого заказа
     */
    public boolean isNormalOwnership() {
        // A missing ownership counts as normal, while the two family checks below treat it as
        // false.
        if (ownership == null) {
            return true;
        }
        return ownership == OrderForStateResponse.Ownership.NORMAL;
    }

    /**
     * Владелец заказа или нет
     */
    public boolean isFamilyOwner() {
        if (ownership == null) {
            return false;
        }
        return ownership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    /**
     * Член семьи или нет
     */
    public boolean isFamilyMember() {
        if (ownership == null) {
            return false;
        }
        return ownership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    /**
     * @return предоплаченный заказ или нет
     */
    public boolean isPrepaid() {
        return hasPriorityCrew;
    }

    public ClientInfo getClientInfo() {
        // Ids of zero or below are not looked up and give null.
        if (clientId > 0) {
            return ClientInfoProvider.getInstance().getClientInfo(clientId);
        }
        return null;
    }

    public void setTariff(CityInfo tariff) {
        this.tariff = tariff;
    }

    public CityInfo getTariff() {
        return tariff;
    }

    /**
     * Any app version from 1.12 on makes the order non-editable outright. Below that version, the
     * order must be in the new state (any case), be a pre-order and have a crew chosen.
     */
    public boolean isEditable() {
        AppVersion version = new AppVersion(ApplicationProvider.getInstance().getVersionName());
        if (version.isAtLeast(new AppVersion(1, 12))) {
            return false;
        }
        return state != null && !state.isEmpty()
                && state.equalsIgnoreCase("new")
                && preorder && sourcePoint != null;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /**
     * "yyyyMMddHHmmss"; null until the order is over.
     */
    public String getFinishTime() {
        return finishTime;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * The trip's length in seconds, once it is over.
     */
    public long getDuration() {
        return duration;
    }

    public GeoPoint2[] getRoute() {
        return route;
    }

    public void setRoute(GeoPoint2[] route) {
        this.route = route;
    }

    /**
     * A route of one point has nothing to draw.
     */
    public boolean hasNoRoute() {
        // A null route also counts as having none.
        return routePoints == null || routePoints.size() < 2;
    }

    /**
     * The route is drawn while the car can still drive it.
     */
    public boolean needsRoute() {
        // True for any known state except the three isFinishedState names, so an aborted order
        // still returns true and a null state returns false.
        return state != null && !isFinishedState();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    public void setCarMoved(boolean carMoved) {
        this.carMoved = carMoved;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public void setWaitingCost(double waitingCost) {
        this.waitingCost = waitingCost;
    }

    public void setCostDetails(String costDetails) {
        this.costDetails = costDetails;
    }

    /**
     * The driver of the assigned car; null without one.
     */
    public String getDriverId() {
        return sourcePoint != null ? sourcePoint.getDriverId() : null;
    }

    public boolean isCrewSelected(Crew crew) {
        // Matches by crew id, so a different Crew object with the same id counts as selected.
        return crew != null && sourcePoint != null && sourcePoint.getId() == crew.getId();
    }

    /**
     * A finished trip the client has not rated yet.
     */
    public boolean isRatingAllowed() {
        return isFinished() && feedback == null;
    }

    public boolean isRated() {
        // Either a positive rating or any feedback object counts; a rating of 0 with no feedback
        // is unrated.
        return rating > 0 || feedback != null;
    }

    public boolean isTipsAllowed() {
        // Tips need both the finished state and card payment taken from auto payment.
        return isFinished() && isPaidByCard();
    }

    /**
     * The client and the driver can write to each other from the car's assignment to the end.
     */
    public boolean isChatAvailable() {
        // Needs a state in statesAfterAssigned and a crew id or phone. A null state gives false
        // before the list is consulted. isCrewVisible applies the same test.
        return state != null && statesAfterAssigned().contains(state) && !isUnassigned();
    }

    /**
     * A pre-order can be moved while no car is on its way.
     */
    public boolean isTimeEditable() {
        // A null state gives false, since statesInQueue holds no null.
        return preorder && statesInQueue().contains(state);
    }

    /**
     * Minutes until the car is at the departure; 0 when it is there or the time is unknown.
     */
    public int getArrivalMinutes() {
        long time = getDriverArrivalTime();
        // Minutes are truncated, so 125000 ms ahead gives 2. A past time gives a negative
        // difference that Math.max turns into 0, and the -1 marker for an unknown time also gives
        // 0.
        return time < 0 ? 0 : (int) Math.max(0, (time - System.currentTimeMillis()) / 60000L);
    }

    /**
     * When the car will be at the departure, in device time; -1 when unknown.
     */
    public long getDriverArrivalTime() {
        Date time = arrivalTime != null ? DateParser.parse(arrivalTime) : null;
        // Shifts the parsed arrival from server time to device time, so getArrivalMinutes can
        // compare it with System.currentTimeMillis.
        return time != null ? TimeProvider.getInstance().fromServerTime(time).getTime() : -1L;
    }

    /**
     * Where the first leg's track hands over to the second (e.g. a change of car); null when the
     * order has none.
     */
    public GeoPoint2 getTransferPoint() {
        return transferPoint;
    }

    /**
     * The car is shown on the map once one is assigned to the order.
     */
    public boolean isCrewVisible() {
        return state != null && statesAfterAssigned().contains(state) && !isUnassigned();
    }

    private GeoPoint2 transferPoint;

    private boolean crewTypeChanged;
    private Date crewTypeChangedDate;

    /**
     * The client switched the crew type of this order.
     */
    public void setCrewTypeChanged(boolean crewTypeChanged) {
        this.crewTypeChanged = crewTypeChanged;
    }

    public void setCrewTypeChangedDate(Date crewTypeChangedDate) {
        this.crewTypeChangedDate = crewTypeChangedDate;
    }

    /**
     * Forgets the drawn route, e.g. once the order has no destination to drive to.
     */
    public void clearRoute() {
        route = null;
    }

    /**
     * The company cancelled the order: it is aborted and its state text gives the reason.
     */
    public boolean isCancelledByOperator() {
        // True only for aborted orders with a non-empty status text; getCancelReason returns that
        // same text.
        return isAborted() && !TextUtils.isEmpty(statusText);
    }

    public String getCancelReason() {
        return statusText;
    }
}
