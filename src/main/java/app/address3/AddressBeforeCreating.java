/*
 * Holds an address picked for an order, together with extras such as entrance, apartment, comment,
 * source tag, database id and favorite flag, and maps its fields to JSON through Gson field
 * annotations. Converting constructors take title, subtitle and coordinates from a search result,
 * history entry, saved address, map suggestion, plain string or another AddressBase. History and
 * saved sources also split their stored entrance text with the static extractEntrance,
 * extractApartment and extractComment parsers. Those parsers look for entrance and apartment
 * tokens built from string resources, and OrderManager flags decide whether entrance and apartment
 * numbers are parsed and whether formatDetails shows them. Coordinates of exactly 0,0 mean no
 * coordinates, which drives hasCoordinates, isEmpty, isOnlyCoordinates and isPrecise.
 */
package app.address3;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import address.history.HistoryAddress;

import app.order.OrderManager;

import app.util.NumberUtils;

import il.SuggestedAddress;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import yf.SavedAddress;

/**
 * Используется для хранения адреса перед созданием заказа. <br/>
 * Поэтому добавляются extra-поля: {@code databaseId},{@code favourite},{@code obtainedFrom}.
 */
public class AddressBeforeCreating extends AddressBase {
    
    /**
     * Main address line, written to JSON under the key "address". The AddressData constructor sets
     * it to "" rather than null when there is no main text, and getFullAddressLine needs it
     * non-null.
     */
    @Expose
    @SerializedName("address")
    private String title;
    
    /**
     * Latitude and longitude stay 0 unless a constructor or setter fills them, and hasCoordinates
     * treats the pair 0,0 as no coordinates at all.
     */
    @Expose
    @SerializedName("lat")
    private double latitude;
    
    @Expose
    @SerializedName("lon")
    private double longitude;
    
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    
    @Expose
    @SerializedName("entranceNumber")
    private String entranceNumber;
    
    @Expose
    @SerializedName("apartmentNumber")
    private String apartmentNumber;
    
    @Expose
    @SerializedName("comment")
    private String comment;
    
    /**
     * Source tag: "search" from AddressData, "map" from SuggestedAddress or CoordinatesAddress,
     * the place id from a history entry, or whatever the SavedAddress caller passes.
     * getObtainedFrom reports null as "search".
     */
    @Expose
    @SerializedName("obtainedFrom")
    private String obtainedFrom;
    
    /**
     * Null unless the address came from a history entry or a saved address, where it takes that
     * record's source id or database id.
     */
    @Expose
    @SerializedName("databaseId")
    private Integer databaseId;
    
    /**
     * Taken from SavedAddress.isFavorite, or for history and suggested addresses set exactly when
     * a non-empty name is present.
     */
    @Expose
    @SerializedName("favorite")
    private boolean favorite;
    
    @Expose
    @SerializedName("geocodeStartTime")
    private long geocodeStartTime;

    /**
     * Filled only from AddressData and kept by copyOf.
     */
    @Expose
    @SerializedName("tmAddress")
    private String tmAddress;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("city")
    private String city;

    private String pinnedTitle;
    
    public AddressBeforeCreating() {
    }

    /**
     * Конструктор-конвертер из AddressData в AddressBeforeCreating
     * 
     * @param addressData
     *            копируемый объект
     */
    public AddressBeforeCreating(AddressData addressData) {
        // Falls back to an empty string, not null, when the main text is empty, so isTitleEmpty
        // and isEmpty still see the title as empty.
        this.title = !TextUtils.isEmpty(addressData.getMainText()) ? addressData.formatPart(AddressData.Part.ARRIVAL, " ") : "";
        this.subtitle = addressData.getSubtitle();
        // An empty entrance becomes "" here rather than null, and a non-empty one only loses the
        // entrance abbreviation; no numeric check is made, unlike extractEntrance.
        this.entranceNumber = removeEntranceAbbreviation(addressData.getEntrance());
        latitude = addressData.getLatitude();
        longitude = addressData.getLongitude();
        tmAddress = addressData.getTmAddress();
        this.obtainedFrom = "search";
    }

    /**
     * Конструктор-конвертер из HistoryAddress в AddressBeforeCreating
     * 
     * @param historyAddress
     *            HistoryAddress адрес
     */
    public AddressBeforeCreating(HistoryAddress historyAddress) {
        this.title = historyAddress.getTitle();
        this.subtitle = historyAddress.getSubtitle();
        this.latitude = historyAddress.getLatitude();
        this.longitude = historyAddress.getLongitude();
        // The history place id serves as the source tag that getObtainedFrom returns.
        this.obtainedFrom = historyAddress.getPlaceId();

        this.databaseId = historyAddress.getSourceId();
        this.favorite = !TextUtils.isEmpty(historyAddress.getName());
        this.name = historyAddress.getName();
        // The same stored entrance text is parsed three times. The entrance and apartment parsers
        // return null when their OrderManager flag is off or their token is absent, while
        // extractComment keeps the whole text as the comment when neither token occurs.
        this.entranceNumber = extractEntrance(historyAddress.getEntrance());
        this.comment = extractComment(historyAddress.getEntrance());
        this.apartmentNumber = extractApartment(historyAddress.getEntrance());
        // Only a point of interest keeps its title as the pinned title; any other history entry
        // leaves it null.
        this.pinnedTitle = historyAddress.isPoi() ? historyAddress.getTitle() : null;
    }

    /**
     * Конструктор-конвертер из SavedAddress в AddressBeforeCreating
     * 
     * @param savedAddress
     *            сохраненный адрес
     * @param obtainedFrom
     *            источник получения
     */
    public AddressBeforeCreating(SavedAddress savedAddress, String obtainedFrom) {
        this.title = savedAddress.getTitle();
        this.subtitle = savedAddress.getSubtitle();
        this.latitude = savedAddress.getLatitude();
        this.longitude = savedAddress.getLongitude();
        this.obtainedFrom = obtainedFrom;
        
        this.databaseId = savedAddress.getDatabaseId();
        this.favorite = savedAddress.isFavorite();
        this.name = savedAddress.getName();
        this.entranceNumber = extractEntrance(savedAddress.getEntrance());
        this.apartmentNumber = extractApartment(savedAddress.getEntrance());
        this.comment = extractComment(savedAddress.getEntrance());
        this.pinnedTitle = savedAddress.getPinnedTitle();
        // City is set only here, by setCity or by copyOf.
        this.city = savedAddress.getCity();
    }

    /**
     * Конструктор-конвертер из SuggestedAddress в AddressBeforeCreating
     *
     * @param suggestedAddress
     *            предложенный адрес
     */
    public AddressBeforeCreating(SuggestedAddress suggestedAddress) {
        this.title = suggestedAddress.getTitle();
        this.subtitle = suggestedAddress.getSubtitle();

        this.latitude = suggestedAddress.getLatitude();
        this.longitude = suggestedAddress.getLongitude();
        // A suggestion brings no entrance, apartment, comment or database id; only title,
        // subtitle, coordinates and name are taken, with favorite derived from the name.
        this.obtainedFrom = "map";

        this.favorite = !TextUtils.isEmpty(suggestedAddress.getName());
        this.name = suggestedAddress.getName();
    }

    /**
     * Only the title is set, so the coordinates stay 0,0, hasCoordinates is false and
     * getObtainedFrom reports "search".
     */
    public AddressBeforeCreating(String addressString) {
        this.title = addressString;
    }

    /**
     * Copies just title, coordinates and subtitle; copyOf builds on this and fills the remaining
     * fields itself.
     */
    public AddressBeforeCreating(AddressBase addressBase) {
        this.title = addressBase.getTitle();
        this.latitude = addressBase.getLatitude();
        this.longitude = addressBase.getLongitude();
        this.subtitle = addressBase.getSubtitle();
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    /**
     * @return {@code databaseId} адреса в базе данных
     */
    public Integer getDatabaseId() {
        return databaseId;
    }
    
    /**
     * Смотрите {@link #entranceNumber} Обратите внимание, что парсинг адреса не выполняется, это ответственность дергающего метода
     * 
     * @return
     */
    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getPinnedTitle() {
        return pinnedTitle;
    }

    public void setPinnedTitle(String pinnedTitle) {
        this.pinnedTitle = pinnedTitle;
    }

    public boolean hasPinnedTitle() {
        return pinnedTitle != null && !pinnedTitle.isEmpty();
    }

    /**
     * Ищем информацию о подъезде в строке и проверяем, что это номер. Если ничего не нашли - возвращаем {@code null}.
     * 
     * @return номер подъезда (если он есть) в строке адреса
     */
    public static String extractEntrance(String fullAddress) {
        // Returns null for null or empty text and whenever OrderManager.isFeatureAvailable is
        // false, so that flag switches entrance parsing off completely.
        if (fullAddress != null && !fullAddress.isEmpty()) {
            if (OrderManager.getInstance().isFeatureAvailable()) {
                Resources resources = TaxophoneApplication.instance().getResources();
                // Both tokens are the internal format resources with the "%s" placeholder removed
                // and the ends trimmed, so only the fixed label text is searched for.
                String entranceToken = resources.getString(R.string.entrance_internal_format).replaceAll("%s", "").trim();
                String apartmentToken = resources.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();
                int entranceIndex = fullAddress.indexOf(entranceToken);
                int apartmentIndex = fullAddress.indexOf(apartmentToken);

                // Ищем только если есть токен подъезда
                if (entranceIndex != -1 && entranceIndex < fullAddress.length()) {
                    // Если есть apartmentToken, читаем значение между токенами.
                    // Если apartmentToken отсутствует, берем первое слово после entranceToken
                    if (apartmentIndex != -1) {
                        // substring needs the apartment token to start at or after the end of the
                        // entrance token. For text where the entrance token is followed by " 2 "
                        // and then the apartment token, the trimmed result is "2", returned if it
                        // passes NumberUtils.isNumeric.
                        String entrance = fullAddress.substring(entranceIndex + entranceToken.length(), apartmentIndex).trim();
                        if (NumberUtils.isNumeric(entrance)) {
                            return entrance;
                        }
                    } else {
                        String restOfTheString = fullAddress.substring(entranceIndex + entranceToken.length()).trim();
                        int tokenIndex = restOfTheString.indexOf(" ");
                        if (tokenIndex > -1) {
                            restOfTheString = restOfTheString.substring(0, tokenIndex);
                        }
                        // Trailing non-digits are cut from the first word. Example: a tail " 3,
                        // call" gives the word "3," and then "3".
                        String entrance = restOfTheString.replaceAll("\\D+$", "").trim();
                        if (NumberUtils.isNumeric(entrance)) {
                            return entrance;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * возвращает значение после звёздочки
     *
     * @param text
     * @return null - звёздочки нет или строка пустая
     */
    public String extractAfterAsterisk(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        // The pre-increment in the condition moves the index past the asterisk. Because indexOf
        // returns an index below the length, the length check always passes. Examples: "12*34"
        // gives "34", "12*" gives "", and text without an asterisk gives null.
        int index = text.indexOf("*");
        if (index > -1 && text.length() >= ++index) {
            return text.substring(index);
        } else {
            return null;
        }
    }
    
    /**
     * Смотрите {@link #apartmentNumber}
     * 
     * @return
     */
    public String getApartmentNumber() {
        return apartmentNumber;
    }
    
    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    /**
     * Возвращаем номер квартиры
     * 
     * @return номер квартиры
     */
    public static String extractApartment(String fullAddress) {
        String apartmentToken;
        String apartment = null;
        // Apartment parsing runs only when OrderManager.isCardPayEnabled is true; otherwise, and
        // for null or empty text, the result is null.
        if (fullAddress != null && !fullAddress.isEmpty() && OrderManager.getInstance().isCardPayEnabled()) {
            Resources resources = TaxophoneApplication.instance().getResources();
            apartmentToken = resources.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();
            int index = fullAddress.indexOf(apartmentToken);
            // Ищем только если есть токен апартаментов
            if (index != -1) {
                // Takes the first word after the apartment token and cuts its trailing non-digits.
                // Example: a tail " 15b entrance" gives "15b" and then "15", which is returned if
                // NumberUtils.isNumeric accepts it.
                String restOfTheString = fullAddress.substring(index + apartmentToken.length()).trim();
                int wordIndex = restOfTheString.indexOf(" ");
                if (wordIndex > -1) {
                    restOfTheString = restOfTheString.substring(0, wordIndex);
                }
                apartment = restOfTheString.replaceAll("\\D+$", "").trim();
                if (NumberUtils.isNumeric(apartment)) {
                    return apartment;
                }
            }
        }
        return null;
    }

    /**
     * Возвращает комментарий. Проверяет, есть ли в строке номер подъезда или апартаментов и возвращает все, что стоит после них.
     * 
     * @param fullAddress
     *            строка с адресом
     * @return комментарий к адресу
     */
    public static String extractComment(String fullAddress) {
        if (fullAddress != null && !fullAddress.isEmpty()) {
            Resources resources = TaxophoneApplication.instance().getResources();
            String entranceToken = resources.getString(R.string.entrance_internal_format).replaceAll("%s", "").trim();
            String apartmentToken = resources.getString(R.string.apartment_internal_format).replaceAll("%s", "").trim();
            int entranceIndex = fullAddress.indexOf(entranceToken);
            int apartmentIndex = fullAddress.indexOf(apartmentToken);
            // Ищем только если есть токен апартаментов или подъезда
            // В противном случае, комментарий - это просто строка с адресом
            if (apartmentIndex != -1 || entranceIndex != -1) {
                // Unlike the other two parsers, this one checks no OrderManager flag. The token is
                // placed into the pattern as regex text, unquoted, and the case-insensitive
                // lookbehind captures what follows the first apartment token.
                Pattern pattern = Pattern.compile("(?<=" + apartmentToken + ")(.*)$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(fullAddress);
                String apartment;
                String cleaned;
                if (matcher.find()) {
                    apartment = matcher.group(1);
                    if (apartment != null && !apartment.isEmpty()) {
                        // Drops one leading number with at most one space on each side, then
                        // trims. Example: " 15 ring twice" becomes "ring twice", while a bare "
                        // 15" becomes "" and is returned as "", not null.
                        cleaned = apartment.replaceAll("^\\s?\\d+\\s?", "");
                        return cleaned.trim();
                    }
                }
                // Text after the entrance token is used only when the apartment token is absent or
                // nothing follows it, so with both tokens present the comment is what follows the
                // apartment number.
                String entrance;
                pattern = Pattern.compile("(?<=" + entranceToken + ")(.*)$", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(fullAddress);
                if (matcher.find()) {
                    entrance = matcher.group(1);
                    if (entrance != null && !entrance.isEmpty()) {
                        cleaned = entrance.replaceAll("^\\s?\\d+\\s?", "");
                        return cleaned.trim();
                    }
                }
                // Reached when a token was found but the regex captured no text after either
                // token.
                return null;
            }
            return fullAddress;
        }
        return null;
    }
    
    /**
     * @return комментарий к адресу
     */
    public String getComment() {
        return comment;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    /**
     * @return {@code true} - если у адреса есть координаты
     */
    @Override
    public boolean hasCoordinates() {
        // True if either coordinate is non-zero. Example: (0, 37.6) has coordinates, while exactly
        // (0, 0) counts as none.
        return latitude != 0d || longitude != 0d;
    }
    
    /**
     * @return если адрес пустой - все строковые поля равны {@code null} или ""(пустая строка) и координат нет. Для проверки этого используются поля
     *         {@link #title}, {@link #subtitle}, {@link #entranceNumber}
     */
    public boolean isEmpty() {
        // Apartment, comment and name are not checked, so an address that holds only a comment
        // still reports empty.
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(entranceNumber) && !hasCoordinates();
    }
    
    public boolean isOnlyCoordinates() {
        String onlyCoordinates = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        // The title must equal the fixed literal exactly or match the resource text ignoring case,
        // and the subtitle must be empty with coordinates present. A CoordinatesAddress at exactly
        // 0,0 therefore fails this check.
        return title != null && (title.equals("По координатам") || title.equalsIgnoreCase(onlyCoordinates)) && TextUtils.isEmpty(subtitle) && hasCoordinates();
    }

    /**
     * @return {@code true}, если {@link #title} равен {@code null} или ""(пустая строка)
     */
    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(title);
    }

    public String getObtainedFrom() {
        return obtainedFrom != null ? obtainedFrom : "search";
    }
    
    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    /**
     * Время запуска процесса геокодирования адреса
     */
    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }
    
    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }
    
    /**
     * Подъезд, квартира и комментарий адреса через запятую
     * 
     * @return
     */
    public String formatDetails() {
        // The same flags as the parsers decide which parts appear: isFeatureAvailable for the
        // entrance and isCardPayEnabled for the apartment. The comment is appended only when at
        // least one flag is on, so with both off the result is "".
        boolean isEntranceEnabled = OrderManager.getInstance().isFeatureAvailable();
        boolean isApartmentEnabled = OrderManager.getInstance().isCardPayEnabled();
        StringBuilder builder = new StringBuilder();
        if (isApartmentEnabled && isEntranceEnabled) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(",");
                builder.append(apartmentNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isEntranceEnabled) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isApartmentEnabled) {
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(apartmentNumber);
            }

            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        }

        // Parts are joined by a bare comma, and a leading comma left by an empty first part is
        // removed once. Example with both flags on, no entrance, apartment "15" and comment
        // "ring": ",15,ring" becomes "15,ring".
        String detailExtra = builder.toString();
        if (detailExtra.startsWith(",")) {
            detailExtra = detailExtra.substring(1);
        }
        // Every comma appended is followed by a non-empty value, so a trailing comma can only come
        // from a last value that itself ends in one. It is cut once.
        if (detailExtra.endsWith(",")) {
            detailExtra = detailExtra.substring(0, detailExtra.length() - 1);
        }

        return detailExtra.trim();
    }
    
    /**
     * Избранное. {@link SavedAddress}
     * 
     * @return
     */
    public boolean isFavorite() {
        return favorite;
    }

    public String getName() {
        return name;
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality depends only on title, subtitle and the exact latitude and longitude. Entrance,
        // apartment, comment, source and the other extras are ignored, and a subclass such as
        // CoordinatesAddress can equal a plain instance with the same four values.
        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof AddressBeforeCreating) {
            AddressBeforeCreating that = (AddressBeforeCreating) o;

            boolean equalTitles = (that.getTitle() == null && title == null) || (that.getTitle() != null && that.getTitle().equals(title));
            boolean equalSubtitle = (that.getSubtitle() == null && subtitle == null) || (that.getSubtitle() != null && that.getSubtitle().equals(subtitle));
            boolean equalLatitude = that.getLatitude() == latitude;
            boolean equalLongitude = that.getLongitude() == longitude;

            return equalTitles && equalSubtitle && equalLatitude && equalLongitude;
        }

        return false;
    }

    public static AddressBeforeCreating copyOf(AddressBeforeCreating origin) {
        // The constructor supplies title, coordinates and subtitle. Every other field of this
        // class, including pinnedTitle and the transient kind, is copied below by hand, so a new
        // field has to be added to this list too.
        AddressBeforeCreating copy = new AddressBeforeCreating(origin);

        copy.entranceNumber = origin.entranceNumber;
        copy.apartmentNumber = origin.apartmentNumber;
        copy.comment = origin.comment;
        copy.obtainedFrom = origin.obtainedFrom;
        copy.databaseId = origin.databaseId;
        copy.favorite = origin.favorite;
        copy.name = origin.name;
        copy.geocodeStartTime = origin.geocodeStartTime;
        copy.tmAddress = origin.tmAddress;
        copy.pinnedTitle = origin.pinnedTitle;
        copy.city = origin.city;
        copy.kind = origin.kind;

        return copy;
    }

    public String getFullAddressLine() {
        // Removes every comma from the title and joins it to the subtitle with ", ". Example:
        // title "Main St, 5" and subtitle "North" give "Main St 5, North". The title must be
        // non-null, and a null subtitle prints as the text null.
        return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
    }

    public String getTmAddress() {
        return tmAddress;
    }

    /**
     * Удаляет из строки обозначение подъезда.
     * 
     * @param input
     *            строка с адресом
     * @return строка адреса, из которой удалено обозначение подъезда
     */
    private String removeEntranceAbbreviation(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        } else {
            // The entrance abbreviation resource loses ", " and the "%s" placeholder. What remains
            // is used as a regular expression, and every match of it is deleted from the input.
            String entranceAbbreviation = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation);
            entranceAbbreviation = entranceAbbreviation.replaceAll(", ", "");
            entranceAbbreviation = entranceAbbreviation.replaceAll("%s", "");
            return input.replaceAll(entranceAbbreviation, "");
        }
    }
    @Override
    public String toString() {
        return "AddressBeforeCreating{" +
                       ", name='" + name + '\'' +
        		       "title='" + title + '\'' +
                       ", lat=" + latitude +
                       ", lon=" + longitude +
                       ", subtitle='" + subtitle + '\'' +
                       ", entranceNumber='" + entranceNumber + '\'' +
                       ", apartmentNumber='" + apartmentNumber + '\'' +
                       ", comment='" + comment + '\'' +
                       ", obtainedFrom='" + obtainedFrom + '\'' +
                       ", databaseId=" + databaseId +
                       ", favorite=" + favorite +
                       ", geocodeStartTime=" + geocodeStartTime +
                       ", tmAddress='" + tmAddress + '\'' +
                       ", city='" + city + '\'' +
               '}';
    }
    
    public String getCity() {
        return city;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setCity(String city) {
        this.city = city;
    }
    

    /**
     * Transient, so Gson's default settings and Java serialization skip it; copyOf copies it
     * explicitly.
     */
    private transient SavedAddress.AddressKind kind;

    /**
     * What the geocoder found at the point (a house, a street, a place).
     */
    public void setKind(SavedAddress.AddressKind kind) {
        this.kind = kind;
    }

    public SavedAddress.AddressKind getKind() {
        return kind;
    }

    /**
     * Found as a place, not only as a point on the map.
     */
    public boolean isPrecise() {
        // Plain negation of isOnlyCoordinates, so an address failing any of its checks reports
        // true, for example one with a subtitle or one without coordinates.
        return !isOnlyCoordinates();
    }
}
