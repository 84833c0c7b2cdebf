/*
 * Covers the road event models without a server. A server response read by Gson becomes a
 * RoadEvent with its place and times, a create request is checked for validity and for the JSON
 * field names Gson gives it, and a type's icon is loaded, scaled and cached.
 */
package roadevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.GeoPoint;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class RoadEventTest {

    @Test
    public void serverEventKeepsItsPlaceAndTimes() {
        // start_time is a digit string of year, month, day, hour, minute and seconds, which the
        // asserts read back as local calendar fields. The empty finish_time becomes null.
        RoadEventResponse response = new Gson().fromJson("{\"id\":7,\"road_event_type_id\":2,\"lat\":55.75,"
                + "\"lon\":37.62,\"start_time\":\"20240131235900\",\"finish_time\":\"\",\"comment\":\"Pit\"}",
                RoadEventResponse.class);
        RoadEvent event = new RoadEvent(response);

        assertEquals(new GeoPoint(55.75, 37.62), event.getLocation());
        Calendar start = Calendar.getInstance();
        start.setTime(event.getStartTime());
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, start.get(Calendar.MONTH));
        assertEquals(31, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, start.get(Calendar.MINUTE));
        assertNull(event.getFinishTime());
        assertEquals("Pit", event.getComment());
    }

    @Test
    public void reportCarriesTypePlaceAndComment() {
        RoadEventCreateRequest request = new RoadEventCreateRequest();
        // A new request has no type until setTypeId is called.
        assertFalse(request.hasType());
        request.setTypeId(3);
        request.setLocation(new GeoPoint(55.75, 37.62));
        request.setComment("Ice");
        assertTrue(request.isValid());

        // Gson writes the fields as road_event_type_id, lat, lon and comment, the names the
        // asserts read.
        JsonObject json = new Gson().toJsonTree(request).getAsJsonObject();
        assertEquals(3, json.get("road_event_type_id").getAsLong());
        assertEquals(55.75, json.get("lat").getAsDouble(), 0);
        assertEquals(37.62, json.get("lon").getAsDouble(), 0);
        assertEquals("Ice", json.get("comment").getAsString());

        // With a type and a comment but no location, the request is no longer valid.
        request.setLocation(null);
        assertFalse(request.isValid());
    }

    @Test
    public void iconsAreScaledToTwoThirdsAndCached() {
        Bitmap raw = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.ic_road_event_type_1);
        Bitmap icon = RoadEventType.loadIcon(1);

        // The icon's size is the raw size divided by 1.5 and truncated, so a 48-pixel side becomes
        // 32.
        assertEquals((int) (raw.getWidth() / 1.5), icon.getWidth());
        assertEquals((int) (raw.getHeight() / 1.5), icon.getHeight());
        // A second load returns the same Bitmap instance, so the icon is cached and not decoded
        // again.
        assertSame(icon, RoadEventType.loadIcon(1));
    }
}
