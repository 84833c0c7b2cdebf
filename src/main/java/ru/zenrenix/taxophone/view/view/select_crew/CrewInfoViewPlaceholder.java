/*
 * Shows a tinted skeleton of the crew info card. The constructor inflates a layout, caches its
 * children and tints them with the placeholder color. AppConfig decides the shape. When driver
 * photo, crew image and crew name are all disabled, the image and name views are hidden, and only
 * mark, number and estimate are tinted. Nothing here changes the skeleton after construction.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CrewInfoViewPlaceholder extends BaseOverScrollView {

    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private ImageView driverPhoto;
    private ImageView crewInfoImage;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * True only when all three AppConfig flags are off. Unlike CrewInfoView.isPlaceholderState, it
     * also reads the name flag and ignores any photo path.
     */
    private boolean isPlaceholderEnabled() {
        boolean driverPhotoEnabled = AppConfig.getInstance().isDriverPhotoEnabled();
        boolean crewImageEnabled = AppConfig.getInstance().isCrewImageEnabled();
        boolean crewNameEnabled = AppConfig.getInstance().isCrewNameEnabled();

        return driverPhotoEnabled == false && crewImageEnabled == false && crewNameEnabled == false;
    }

    /**
     * bindViews must run before applyPlaceholderColors, which reads the fields it sets.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);
        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);
    }

    /**
     * Mark, number and estimate are tinted in every case. The photo, vehicle image and three name
     * lines are tinted when any of the three features is on, and set GONE when all are off. Each
     * check queries AppConfig again.
     */
    private void applyPlaceholderColors() {
        if (!isPlaceholderEnabled()) {
            AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getImagePlaceholder(driverPhoto),
                R.color.placeholder_color);

            AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getImagePlaceholder(crewInfoImage),
                R.color.placeholder_color);
        } else {
            driverPhoto.setVisibility(GONE);
            crewInfoImage.setVisibility(GONE);
        }

        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(crewMark),
                R.color.placeholder_color);

        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(crewNumber),
                R.color.placeholder_color);

        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(crewEstimate),
                R.color.placeholder_color);

        if (!isPlaceholderEnabled()) {
            AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(driverName0),
                    R.color.placeholder_color);

            AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(driverName1),
                    R.color.placeholder_color);

            AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(driverName2),
                    R.color.placeholder_color);
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }

    /**
     * Left empty, so a change to the AppConfig flags shows only in a new instance.
     */
    @Override
    protected void onContentReady() {

    }
}
