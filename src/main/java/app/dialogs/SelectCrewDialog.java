/*
 * Shows the chosen crew with its crew type name and lets the user create an order with it or close
 * the dialog. setCrew must be called before the view is created: it stores the crew and also sets
 * it as the selected crew in OrderManager, and the views read it when they are built. Confirming
 * generates an order token, locks OrderManager and calls the listener, while closing clears the
 * selected crew. A shown flag tracks whether the dialog is on screen, and the listener hears about
 * show, dismiss, confirm and error events.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.util.DisplayUtils;

import base.BaseDialogFragment;

import analytics.Analytics;

import crew.Crew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class SelectCrewDialog extends BaseDialogFragment {

     public interface SelectCrewListener{
        void onCrewConfirmed();
        void onErrorShown(int titleId);
        void onDismissed();
        void onShown();
    }

    private ImageView closeButton;
    private FooterButtonView createOrderButton;
    private Crew crew;
    /**
     * True from the dialog's show callback until onDismiss; read through isShown.
     */
    private boolean shown;
    private SelectCrewListener listener;
    private CarInfoView carInfoView;
    private TextView crewInfoHeader;

    /**
     * The button's click listener is removed and a progress state is shown before notifying, so
     * repeated taps cannot start a second order. Without a crew, the listener is asked to show an
     * error with the given title id.
     */
    private void onCreateOrderClicked(View view) {
        if (crew != null) {
            OrderManager.getInstance().generateOrderToken();

            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);

            OrderManager.getInstance().setLocked(true);
            if (listener != null) listener.onCrewConfirmed();

            Analytics.getInstance().logEvent("on_main_crew_select_confirm", new Bundle());

        } else {
            if (listener != null) listener.onErrorShown(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    private void bindViews(View rootView) {
        crewInfoHeader = rootView.findViewById(R.id.crew_info_header);
        closeButton = rootView.findViewById(R.id.close_dialog);
        createOrderButton = rootView.findViewById(R.id.create_order);
    }

    private void onShow(DialogInterface dialog) {
        shown = true;
    }

    private void onCloseClicked(View view) {
        // Clearing the selected crew undoes what setCrew stored in OrderManager.
        OrderManager.getInstance().setSelectedCrew(null);
        dismiss();
        Analytics.getInstance().logEvent("on_main_crew_select_close", new Bundle());
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupCreateButton() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // Without a crew the button is disabled and gets no click listener.
        createOrderButton.setEnabled(crew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);

        if(crew != null){
           createOrderButton.setClickListener(this::onCreateOrderClicked);
        }
    }

    private void showCrewType(){
        if(crew != null){
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crew.getCrewTypeId());
            if(crewType != null && crewType.getName() != null){
                crewInfoHeader.setText(crewType.getName());
            }
        }
    }

    private void setupViews() {
        showCrewType();
        setupCloseButton();
        setupCreateButton();
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns no view when there is no dialog or window, as when the fragment is not shown as
        // a dialog.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        dialog.setOnShowListener(this::onShow);
        // The title feature must be requested before content is set, so this runs ahead of
        // inflating the layout.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);
        carInfoView = rootView.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        carInfoView.setSelectedCrew(crew);

        bindViews(rootView);
        setupViews();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        // Releases the car view and notifies the listener before the base class finishes the
        // dismissal.
        if (carInfoView != null) carInfoView.release();
        if(listener != null) listener.onDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // 80 percent of the screen width, so 1080 pixels give 864; back presses and
                // outside taps are then ignored.
                params.width = (int)(DisplayUtils.getScreenWidth() * 0.8);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                getDialog().setCancelable(false);
            }
        }
        // Called on every resume, not only on the first show.
        if(listener != null) listener.onShown();
    }

    public void setListener(SelectCrewListener listener){
        this.listener = listener;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
        OrderManager.getInstance().setSelectedCrew(crew);
    }
}
