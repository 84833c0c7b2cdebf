/*
 * Shows one road event in a custom dialog: its type's name and icon, its finish time and its
 * comment, with a close icon. The event must be passed through setEvent before the view is
 * created, because onCreateView finds and fills the views once. Any part whose data is missing
 * keeps the layout's default. onResume widens the window to full width.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import roadevent.RoadEvent;

import app.address.AddressRepository;

import base.BaseDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;

public class RoadEventDialog2 extends BaseDialogFragment {

    private ImageView closeButton;
    private ImageView eventIcon;
    private TextView titleView;
    private TextView timeView;
    private TextView commentView;
    /**
     * May be null; every bind method checks it and then leaves its view untouched.
     */
    private RoadEvent event;

    private void setupCloseButton() {
        closeButton.setOnClickListener(view -> onCloseClick(view));
    }

    private void bindComment() {
        if (event != null && !TextUtils.isEmpty(event.getComment())) {
            commentView.setText(event.getComment());
        }
    }

    private void bindTitle() {
        if (event != null && event.getRoadEventType() != null) {
            titleView.setText(event.getRoadEventType().getName());
        }
    }

    private void bindTime() {
        // A missing finish time, or a missing context, leaves the time view with its layout text.
        if (event == null || event.getFinishTime() == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        final Date finishTime = event.getFinishTime();

        final String template = getContext().getString(R.string.road_event_finish_time);
        // Both formats use the preferred locale from AddressRepository, not the device default.
        final Locale locale = AddressRepository.getInstance().getPreferredLocale();
        final DateFormat datePart = new SimpleDateFormat("dd.MM.yyyy", locale);
        final DateFormat timePart = new SimpleDateFormat("HH:mm", locale);
        // The template receives the time first and the date second: HH:mm gives 24-hour text like
        // 09:05, and dd.MM.yyyy gives a zero-padded day, month and four-digit year.
        final String time = String.format(template, timePart.format(finishTime), datePart.format(finishTime));

        timeView.setText(time);
    }

    private void bindIcon() {
        if (event != null && event.getRoadEventType() != null) {
            eventIcon.setImageResource(event.getRoadEventType().getIconResource());
        }
    }

    private void findViews(View view) {
        closeButton = (ImageView)view.findViewById(R.id.close_dialog);
        eventIcon = (ImageView)view.findViewById(R.id.event_icon);
        titleView = (TextView)view.findViewById(R.id.event_title);
        timeView = (TextView)view.findViewById(R.id.event_time);
        commentView = (TextView)view.findViewById(R.id.event_comment);
    }

    private void onCloseClick(View view) {
        // This handler is attached only when a dialog existed at view creation, so getDialog() is
        // used directly.
        getDialog().dismiss();
    }

    public void setEvent(RoadEvent event) {
        this.event = event;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_eventview, container, true);

        // Views are found and bound only when the fragment has a dialog; otherwise the view fields
        // stay unset and the layout is returned as inflated.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            findViews(root);

            setupCloseButton();

            bindTitle();
            bindIcon();
            bindTime();
            bindComment();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Full screen width, with the height following the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }
}
