package crew;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import route.AnimationStep;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A crew (a driver and a car) as the server gives it: near a point before an order, or assigned to
 * one. Photos come base64-encoded, or as "No photo". Crews are equal when their ids are.
 */
public class Crew {

    @SerializedName("crew_id")
    int id;

    @SerializedName("driver_id")
    long driverId;

    @SerializedName("crew_group_id")
    int crewTypeId;

    @SerializedName("lat")
    double latitude;

    @SerializedName("lon")
    double longitude;

    /** The car's heading in degrees; null when unknown. */
    @SerializedName("angle")
    Float angle;

    @SerializedName("status")
    String status;

    @SerializedName("first_name")
    String firstName;

    @SerializedName("last_name")
    String lastName;

    @SerializedName("middle_name")
    String middleName;

    @SerializedName("driver_phone")
    String phone;

    /** The car: make, model and colour. */
    @SerializedName("car")
    String carInfo;

    @SerializedName("car_number")
    String number;

    @SerializedName("car_photo")
    String carPhoto;

    @SerializedName("car_photo_id")
    String carPhotoId;

    @SerializedName("car_image_url")
    String imageUrl;

    @SerializedName("photo")
    String photo;

    @SerializedName("avatar_version")
    int avatarVersion;

    @SerializedName("rating")
    double rating;

    /** Minutes until the crew can arrive. */
    @SerializedName("arrival_minutes")
    int arrivalMinutes;

    @SerializedName("seats")
    int sittingPositions;

    @SerializedName("favorite")
    boolean favorite;

    /** Metres to the order's departure point, as the app last measured it. */
    transient double distance;

    /** Where the driver's photo and the car's picture were saved on the device. */
    transient String photoPath;
    transient String imagePath;

    /** The route steps the car's marker still has to move along. */
    transient Queue<AnimationStep> routeQueue;

    public Crew() {
    }

    /**
     * A copy of the crew as the server gave it; an empty crew (id 0) for null.
     */
    public Crew(Crew other) {
        if (other == null) {
            return;
        }
        id = other.id;
        driverId = other.driverId;
        crewTypeId = other.crewTypeId;
        latitude = other.latitude;
        longitude = other.longitude;
        angle = other.angle;
        status = other.status;
        firstName = other.firstName;
        lastName = other.lastName;
        middleName = other.middleName;
        phone = other.phone;
        carInfo = other.carInfo;
        number = other.number;
        carPhoto = other.carPhoto;
        carPhotoId = other.carPhotoId;
        imageUrl = other.imageUrl;
        photo = other.photo;
        avatarVersion = other.avatarVersion;
        rating = other.rating;
        arrivalMinutes = other.arrivalMinutes;
        sittingPositions = other.sittingPositions;
        favorite = other.favorite;
        companyName = other.companyName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Null for a crew without an id. */
    public String getCrewId() {
        return id == 0 ? null : String.valueOf(id);
    }

    /** Null for a crew without a driver id. */
    public String getDriverId() {
        return driverId == 0 ? null : String.valueOf(driverId);
    }

    /** The driver's id, which stands for the crew when it has no id of its own. */
    public long getFallbackId() {
        return driverId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public int getTypeId() {
        return crewTypeId;
    }

    public int getCrewType() {
        return crewTypeId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public boolean isValid() {
        return hasCoordinates();
    }

    /** -1 when unknown. */
    public float getAngle() {
        return angle == null ? -1 : angle;
    }

    public String getStatus() {
        return status;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    /** First and last name, e.g. "Ivan Petrov"; the parts missing are left out. */
    public String getName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }

    /** The name as shown over lines: last name, then first and middle names. */
    public String[] getNameLines() {
        String last = lastName == null ? "" : lastName;
        String rest = ((firstName == null ? "" : firstName) + " " + (middleName == null ? "" : middleName)).trim();
        return last.isEmpty() ? new String[]{rest} : rest.isEmpty() ? new String[]{last} : new String[]{last, rest};
    }

    /** The driver's phone; null when the server gives none. */
    public String getPhone() {
        return phone;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public String getCarDescription() {
        return carInfo;
    }

    public String getNumber() {
        return number;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public String getCarPhotoId() {
        return carPhotoId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPhoto() {
        return photo;
    }

    public String getDriverAvatar() {
        return photo;
    }

    public String getEncodedAvatar() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public int getAvatarVersion() {
        return avatarVersion;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** Never null: an empty queue until steps come. */
    public Queue<AnimationStep> getRouteQueue() {
        if (routeQueue == null) {
            routeQueue = new LinkedList<>();
        }
        return routeQueue;
    }

    public void setRouteQueue(Queue<AnimationStep> routeQueue) {
        this.routeQueue = routeQueue;
    }

    /** How the user rates the driver: "favorite" for a favourite driver, otherwise "usual". */
    public String getFavouriteKind() {
        return favorite ? "favorite" : "usual";
    }

    public double getRating() {
        return rating;
    }

    public boolean isRatingTextVisible() {
        return rating > 0;
    }

    /** One digit after the point, e.g. "4.8". */
    public String getRatingText() {
        return String.format(Locale.US, "%.1f", rating);
    }

    public int getArrivalHours() {
        return arrivalMinutes / 60;
    }

    public int getArrivalMinutes() {
        return arrivalMinutes % 60;
    }

    public int getSittingPositions() {
        return sittingPositions;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Crew && ((Crew) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    private transient String listType;

    /** Where the client keeps the driver: "favourite", "usual" or "black"; from the favourite flag until set. */
    public String getListType() {
        return listType != null ? listType : favorite ? "favourite" : "usual";
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    @SerializedName("company_name")
    private String companyName;

    /** The partner company the crew works for; null for the service's own crews. */
    public String getCompanyName() {
        return companyName;
    }

    /** The driver's picture when the server gives none. */
    public static Drawable getDefaultAvatar() {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.ic_profile_default);
    }

    /** The same picture, for a crew whose photo is stored but not shown. */
    public static Drawable getDefaultPhoto() {
        return getDefaultAvatar();
    }
}
