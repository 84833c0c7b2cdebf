/*
 * Road event built from a RoadEventResponse: the numeric type id is resolved to a RoadEventType
 * through DebugFlags, the start and finish strings are parsed into Dates, and latitude and
 * longitude become a GeoPoint. Nothing changes after construction.
 */
package roadevent;

import android.text.TextUtils;

import il.GeoPoint;

import java.util.Date;

import app.util.DateParser;

import debug.DebugFlags;

public class RoadEvent {
    private long id;
    private RoadEventType roadEventType;
    private Date startTime;
    private Date finishTime;
    private GeoPoint location;
    private String comment;

    public RoadEvent(RoadEventResponse roadEventResponse) {
        // A null response leaves every field at its default: id 0 and all references null.
        if(roadEventResponse != null) {
            id = roadEventResponse.getId();
            roadEventType = DebugFlags.getInstance().findRoadEventType(roadEventResponse.getRoadEventTypeId());
            // A null or empty time string skips parsing and leaves that Date null. The same holds
            // for the finish time.
            if(!TextUtils.isEmpty(roadEventResponse.getStartTime()))
                startTime = DateParser.parse(roadEventResponse.getStartTime());
            if(!TextUtils.isEmpty(roadEventResponse.getFinishTime()))
                finishTime = DateParser.parse(roadEventResponse.getFinishTime());
            // A GeoPoint is always built from a non-null response, even when both coordinates are
            // 0.
            location = new GeoPoint(roadEventResponse.getLatitude(), roadEventResponse.getLongitude());
            comment = roadEventResponse.getComment();
        }
    }

    public String getComment() {
        return comment;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public RoadEventType getRoadEventType() {
        return roadEventType;
    }
}
