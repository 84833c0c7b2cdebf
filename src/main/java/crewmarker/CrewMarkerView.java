package crewmarker;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import crew.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A crew's car as the map draws it: its crew type's car icon turned to the car's heading.
 * Set the crew, type and angle, then refresh.
 */
public class CrewMarkerView extends FrameLayout {
    private final ImageView carView;
    private Crew crew;
    private CrewType crewType;
    private float angle;

    public CrewMarkerView(Context context) {
        super(context);
        carView = new ImageView(context);
        addView(carView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCrewInfo(Crew crew) {
        this.crew = crew;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void refresh() {
        int iconType = crewType != null ? crewType.getIconType() : 0;
        carView.setImageResource(CrewType.getIconResource(iconType));
        carView.setRotation(angle);
        setContentDescription(crew != null ? crew.getCarInfo() : null);
    }
}
