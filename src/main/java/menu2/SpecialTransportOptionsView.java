package menu2;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import menu.MenuFooterState;
import ru.zenrenix.taxophone.R;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import logging.ErrorReporter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * The special transport options of the main menu: which machine is picked (-1 for none), going back
 * out of the list, and refreshing it. Its rows open the request's steps its listener handles: the work
 * type, its attributes, the work time and the comment. The work time is a vehicle's: its row opens the
 * vehicles' list, where a vehicle's time asks for it (SpecialTransportView.onTechSelected).
 */
public class SpecialTransportOptionsView extends BaseOverScrollView {

    public interface Listener {
        void onDragStarted();

        void onBottomViewRequested();

        void onAdditionalVisibilityChanged(boolean isVisible);

        void setCrewTypesViewSelectable(boolean selectable);

        void onCrewTypeUpdated();

        void onCrewTypesTabClick();

        void onPartnerRequested();

        void showPagerPage();

        void onSelectionChanged();

        void onSelectionRequested(MenuFooterState state);
    }

    private static final MenuFooterState[] STEPS = {MenuFooterState.SELECTING_WORK_TYPE, MenuFooterState.SELECTING_WORK_ATTRS,
            MenuFooterState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT, MenuFooterState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT};
    private static final int[] TITLES = {R.string.special_transport_request_type_header, R.string.special_transport_request_attrs_hint,
            R.string.sp_trans_time_group_status_hint, R.string.order_comment_hint};

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Listener listener;
    private int selectedIndex = -1;

    public SpecialTransportOptionsView(Context context) {
        super(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < STEPS.length; i++) {
            MenuFooterState step = STEPS[i];
            // The comment's field shows only with comments on (MenuCommentView.updateCommentVisibility)
            if (step == MenuFooterState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT && !OrderManager.getInstance().isCommentEnabled()
                    && !AppPreferences.getInstance().isOrderCommentEnabled()) {
                continue;
            }
            TextView row = new TextView(context);
            row.setText(TITLES[i]);
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelectionRequested(step);
                }
            });
            rows.addView(row);
        }
        addView(rows);
        // The tariffs loaded, or another one chosen (a reload keeping the tariff is no new selection): the menu answers it,
        // and its host hears of the new crew; until the menu releases its panels (clearSubscriptions)
        disposables.add(CrewTypeManager.getInstance().getStateChanges().map(state -> {
                    CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
                    return type != null ? type.getId() : Integer.valueOf(-1);
                }).distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> {
                    if (listener != null) {
                        listener.onSelectionChanged();
                        listener.showPagerPage();
                    }
                }, ErrorReporter.getInstance()::report));
    }

    /** Shown, the panel asks for the footer, whose button takes the request's steps. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onBottomViewRequested();
        }
    }

    public void clearSubscriptions() {
        disposables.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Clears the picked machine. */
    public void cancel() {
        selectedIndex = -1;
    }

    /** Returns true when a picked machine was cleared by the back press. */
    public boolean handleBack() {
        if (selectedIndex == -1) {
            return false;
        }
        cancel();
        return true;
    }

    public void refreshItems() {
        onContentReady();
    }

    public void refresh() {
        onContentReady();
    }

    @Override
    public void onContentReady() {
    }
}
