/*
 * Lets the user create a road event at a point given through setEvent: pick an event type from a
 * horizontal list, type a comment and press OK. The request being built lives in the DebugFlags
 * singleton, not in this fragment. Type selection, comment edits and saveEventData each read it,
 * create it when it is null, update it and write it back, and onDismiss resets it to null. OK
 * first checks for a valid point and a type, then stores the location and starts
 * DebugFlags.createEvent. Success closes the dialog; failure reports an error to the listener.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import base.BaseDialogFragment;
import debug.DebugFlags;
import logging.ErrorReporter;
import il.GeoPoint;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.RoadEventTypesAdapter;

import roadevent.RoadEventCreateRequest;
import roadevent.RoadEventType;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RoadEventDialog
        extends BaseDialogFragment {

    /**
     * Holds the value returned when the save is started; onDismiss tests it with k() and calls e()
     * on it when k() returns false.
     */
    private s8.b_2 saveSubscription;

    private ImageView closeButton;
    private RoadEventTypesAdapter adapter;
    private RecyclerView recycler;
    private EditText commentInput;
    private Button okButton;
    private RoadEventListener listener;
    /**
     * Location of the road event; it is copied into the shared request only when OK passes
     * validation.
     */
    private GeoPoint event;

    public interface RoadEventListener {
        void onErrorShown(int errorRes);
        void onDismissed2();
    }

    /**
     * index comes from the adapter's click callback and is checked against the current DebugFlags
     * type list, so an out-of-range index or a null entry is ignored. Example: with 3 types, index
     * 3 fails index < size and nothing changes. After the type id is stored, the whole adapter is
     * redrawn.
     */
    private void onEventTypeSelected(int index) {
        List<RoadEventType> types = DebugFlags.getInstance().getEventTypes();
        if (types != null && !types.isEmpty() && index >= 0 && index < types.size()) {
            RoadEventCreateRequest event = DebugFlags.getInstance().getCreateRequest();
            if (types.get(index) != null) {
                if (event == null) {
                    event = new RoadEventCreateRequest();
                }
                RoadEventType type = types.get(index);
                event.setTypeId(type.getId());
                DebugFlags.getInstance().setCreateRequest(event);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs only after isEventValid has passed; the null branch still creates a fresh request if
     * none exists.
     */
    private void saveEventData() {
        RoadEventCreateRequest createEventRequest = DebugFlags.getInstance().getCreateRequest();
        if (createEventRequest == null) {
            createEventRequest = new RoadEventCreateRequest();
        }
        createEventRequest.setLocation(event);
        DebugFlags.getInstance().setCreateRequest(createEventRequest);
    }

    /**
     * Receives the Boolean outcome of the save. True hides the keyboard, closes the dialog and
     * logs an analytics event. False shows an error through the listener and leaves the dialog
     * open for another try.
     */
    private void onSaveResult(Boolean result) throws Exception {
        if (result) {
            hideKeyboard(commentInput);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            notifyEventCreated();
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * A failed save is both shown through the listener and passed to ErrorReporter.
     */
    private void onSaveError(Throwable error) throws Exception {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Only reached after a successful save; the event carries no parameters.
     */
    private void notifyEventCreated() {
        Analytics.getInstance().logEvent("on_create_road_event", new Bundle());
    }

    /**
     * Takes the value from DebugFlags.createEvent, passes the io and main-thread schedulers to D
     * and u, and gives onSaveResult and onSaveError to B. The result replaces any earlier
     * saveSubscription.
     */
    private void submitEvent() {
        saveSubscription = DebugFlags.getInstance().createEvent()
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
            .B(saved -> onSaveResult(saved), error -> onSaveError(error));
    }

    /**
     * The point is checked before the type, so each click reports at most one error, and a missing
     * or invalid point wins over a missing type. The type is looked up only when the point is
     * valid.
     */
    private boolean isEventValid() {
        boolean validCoords = event != null && event.isValid();
        boolean validType = false;
        if (validCoords) {
            RoadEventCreateRequest eventData = DebugFlags.getInstance().getCreateRequest();
            validType = eventData != null && eventData.hasType();
        }
        if (!validCoords) {
            showError(R.string.road_event_creation_error_coords_not_selected);
            return false;
        }
        if (!validType) {
            showError(R.string.road_event_creation_error_type_not_selected);
            return false;
        }
        return true;
    }

    /**
     * Uses the given view's window token and does nothing when the fragment has no context.
     */
    private void hideKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * This dialog does not display errors itself: the message resource id goes to the listener,
     * and with no listener the error is dropped.
     */
    private void showError(int message) {
        if (listener != null) {
            listener.onErrorShown(message);
        }
    }

    /**
     * Validation failures stop here. saveEventData runs before submitEvent, so the stored request
     * already holds the location when the save starts.
     */
    private void onOkClicked(View view) {
        if (isEventValid()) {
            saveEventData();
            submitEvent();
        }
    }

    private void onCloseClicked(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void setupOkButton() {
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void setupRecycler() {
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
    }

    /**
     * Each text change overwrites the request's comment with the trimmed text, so leading and
     * trailing spaces are never stored and an all-space entry becomes an empty comment.
     */
    private void setupCommentInput() {
        commentInput.setHint(R.string.finish_order_comment_hint);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RoadEventCreateRequest event = DebugFlags.getInstance().getCreateRequest();
                if (event == null) {
                    event = new RoadEventCreateRequest();
                }
                String comment = s.toString().trim();
                event.setComment(comment);
                DebugFlags.getInstance().setCreateRequest(event);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Must run before setupRecycler, which attaches this adapter to the list.
     */
    private void setupTypeList() {
        adapter = new RoadEventTypesAdapter();
        adapter.setItems(DebugFlags.getInstance().getEventTypes());
        adapter.notifyDataSetChanged();
        adapter.setOnItemClickListener(this::onEventTypeSelected);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * The fields are assigned before the setup calls that use them, and the setup order creates
     * the adapter before the recycler receives it.
     */
    private void bindViews(View view) {
        ((TextView)view.findViewById(R.id.event_dialog_header)).setText(R.string.road_event_creation_dialog_title);
        closeButton = view.findViewById(R.id.close_dialog);
        recycler = view.findViewById(R.id.recycler);
        commentInput = view.findViewById(R.id.comment);
        okButton = view.findViewById(R.id.ok_button);
        setupCloseButton();
        setupTypeList();
        setupRecycler();
        setupOkButton();
        setupCommentInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_road_create_event_view, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);

        return view;
    }

    /**
     * Runs on every dismissal, whether from the close button, a successful save or otherwise. It
     * calls e() on a pending saveSubscription, tells the listener, and clears the shared request
     * so the next dialog starts empty, before passing on to the base class.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (saveSubscription != null && !saveSubscription.k()) {
            saveSubscription.e();
        }
        if (listener != null) {
            listener.onDismissed2();
        }
        DebugFlags.getInstance().setCreateRequest(null);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        // Full width and content height, applied in onResume once the dialog window exists.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Must be set before OK is pressed, or validation reports that no coordinates were selected.
     */
    public void setEvent(GeoPoint event) {
        this.event = event;
    }

    public void setListener(RoadEventListener listener) {
        this.listener = listener;
    }

}
