/*
 * Shows an order's requirements as a RecyclerView list, one row per requirement, with the row kind
 * chosen by value type: a check box, a numeric field with minus and plus steppers, a free-text
 * field, or a read-only value for list, enum, date and date-time. Two link rows, one for the order
 * comment and one for another passenger's phone, can sit at the top of the list. Rows write edits
 * straight into the shared Requirement objects and the list. They then hand the changed
 * requirement to requirementSubject, and the chain built in subscribeRequirementChanges passes it
 * on to RequirementSelectListener. The display mode makes rows editable in PARAMS, or read-only
 * with tightened right spacing in STATUS and HISTORY. setSortOrder must come before
 * setRequirements, and mode and context must be set before rows are bound, because those calls
 * read them.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.address.AddressRepository;

import logging.ErrorReporter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kl.BoolRequirementView;
import kl.NumberRequirementView;
import kl.SelectRequirementView;
import kl.TextRequirementView;

import time.TimeProvider;

import nl.SlotListFactory;
import nl.SlotListFormatter;

import app.util.DisplayUtils;
import app.util.FractionFormatter;
import app.util.HtmlUtils;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;

import ol.SlotParser;

import pl.PredefinedSlots;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthSeparators;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumericInputFilter;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import app.order.OrderManager;

import settings.AppSettings;

import recycler.BaseRecyclerAdapter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * View types are value-type ordinals (0 to 6) for real requirements and the ids -100 and -200 for
 * link rows, so one int carries both the row kind and the link identity.
 */
public class RequirementsAdapter extends BaseRecyclerAdapter<RequirementsAdapter.RequirementViewHolder> {

    /**
     * Builds every row view and supplies resources and locale handling, so it must be non-null
     * before the first onCreateViewHolder; resetFocus clears window focus only when it is an
     * AppCompatActivity.
     */
    Context context;
    /**
     * Null until setMode is called; every editable branch compares against PARAMS, so a null mode
     * renders value rows read-only but without the STATUS/HISTORY spacing changes.
     */
    private AdapterConfig.ParamsDisplayMode mode;
    /**
     * Held by reference, not copied: addSpecialItems inserts link rows into it and row watchers
     * overwrite entries by position, so the caller's list sees every change.
     */
    private List<Requirement> requirements;
    private RequirementSelectListener listener;
    private RecyclerView recyclerView;
    /**
     * Defaults to UNCREATED_ORDER, so link rows are inserted unless setSortOrder picks another
     * mode before setRequirements runs.
     */
    private MenuSelectRequirementsListView.WorkMode sortOrder = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;

    /**
     * Both formats are shared by all rows; bindValueText sets decimalFormat's minimum fraction
     * digits to 0, and that setting stays for every later use, including bindEnumValue.
     */
    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormatUtils.createDecimalFormat();

    /**
     * Every changed requirement goes in here through publishChange; subscribeRequirementChanges
     * attaches the consumer that forwards them to the listener.
     */
    private final p9.b_2<Requirement> requirementSubject = p9.b_2.j0();
    /**
     * Holds the subscription made in subscribeRequirementChanges; until one is set, published
     * changes have no consumer that calls the listener.
     */
    private s8.a_2 disposables;

    public RequirementsAdapter() {
        super();
        // The application's component injects this adapter's dependencies during construction, so
        // the adapter can only be built once the application and its component exist.
        TaxophoneApplication.getApplication().getAppComponent().injectRequirementsAdapter(this);
    }

    /**
     * Sets the JVM default locale and the base context's resource configuration to
     * AddressRepository's preferred locale, so strings loaded afterwards come from that locale.
     * Locale.setDefault affects the whole process. A context that is neither an Application nor an
     * AppCompatActivity is left untouched.
     */
    private void applyLocale() {
        Locale locale;
        Configuration cfg;
        DisplayMetrics dm;
        if (context instanceof Application) {
            Application app = (Application) context;
            locale = AddressRepository.getInstance().getPreferredLocale();
            cfg = new Configuration();
            Locale.setDefault(locale);
            cfg.locale = locale;
            dm = app.getBaseContext().getResources().getDisplayMetrics();
            app.getBaseContext().getResources().updateConfiguration(cfg, dm);
        } else if (context instanceof AppCompatActivity) {
            Activity activity = (AppCompatActivity) context;
            locale = AddressRepository.getInstance().getPreferredLocale();
            cfg = new Configuration();
            Locale.setDefault(locale);
            cfg.locale = locale;
            dm = activity.getBaseContext().getResources().getDisplayMetrics();
            activity.getBaseContext().getResources().updateConfiguration(cfg, dm);
        }
    }

    /**
     * A null view or a negative position installs nothing; the listener's false result lets the
     * field handle the same touch for focus and cursor placement.
     */
    private void setScrollOnTouch(View valueEditText, final int position) {
        if (valueEditText != null && position >= 0) {
            valueEditText.setOnTouchListener((v, event) -> onTouchScroll(position, v, event));
        }
    }

    public void setMode(AdapterConfig.ParamsDisplayMode mode) {
        this.mode = mode;
    }

    /**
     * addSpecialItems runs at once, so sortOrder and the OrderManager flags are read now; a null
     * list is replaced by a new empty one instead of being kept as null.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        addSpecialItems();
    }

    /**
     * -100 identifies the comment link row and -200 the other-phone link row; the same values also
     * serve as their view types.
     */
    private boolean isSpecialId(int val) {
        return val == -100 || val == -200;
    }

    public void setListener(RequirementsAdapter.RequirementSelectListener listener) {
        this.listener = listener;
    }

    public void setSortOrder(MenuSelectRequirementsListView.WorkMode mode) {
        sortOrder = mode;
    }

    /**
     * Each call builds a fresh subscription and adds it to the given container, so calling this
     * twice with live containers delivers every change to the listener twice.
     */
    public void setDisposables(s8.a_2 disposables) {
        this.disposables = disposables;
        subscribeRequirementChanges();
    }

    /**
     * The chain is given a 250 ms period, Schedulers.io() and AndroidSchedulers.mainThread(); its
     * consumer forwards each requirement to notifyListener and its error handler passes failures
     * to ErrorReporter's consumer. With a null container no subscription is made at all.
     */
    private void subscribeRequirementChanges() {
        if (disposables == null) {
            return;
        }

        s8.b_2 disposable = requirementSubject.n(250L, TimeUnit.MILLISECONDS)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .X(rq -> {
                    RequirementsAdapter.this.notifyListener(rq);
                }, ErrorReporter.errorConsumer()::accept);

        disposables.a(disposable);
    }

    // Link rows with ids -100 (order comment) and -200 (other phone) are put at the top of a new order's list
    private void addSpecialItems() {
        if (requirements == null) {
            requirements = new ArrayList<>();
        }
        // Any sort order other than UNCREATED_ORDER leaves the list without link rows, although a
        // null list has already been replaced by an empty one.
        if (sortOrder != MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {
            return;
        }
        // contains relies on Requirement.equals to spot a row inserted by an earlier call. With
        // both flags on, the list starts as [-100, -200, real requirements…].
        if (OrderManager.getInstance().isCommentEnabled()) {
            Requirement item = new Requirement();
            item.setRequirementId(-100);
            if (!requirements.contains(item)) {
                requirements.add(0, item);
            }
        }
        if (OrderManager.getInstance().isOrderForOtherEnabled()) {
            Requirement item = new Requirement();
            item.setRequirementId(-200);
            if (!requirements.contains(item)) {
                // Index 1 keeps the phone row after the comment row; with comments off the phone
                // row takes index 0.
                requirements.add(OrderManager.getInstance().isCommentEnabled() ? 1 : 0, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int i) {
        // Returns the value type's ordinal for a real requirement, the id (-100 or -200) for a
        // link row, and -1 for a null entry. toValueType maps anything outside 0 to 6 to null,
        // which sends it to the link-row view.
        if (requirements != null) {
            Requirement req = requirements.get(i);
            return req != null ? (req.isRequirement() ? req.getValue().getValueType().ordinal() : (int) req.getRequirementId()) : -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the live list, including any inserted link rows and the values users have edited in
     * place.
     */
    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public void onBindViewHolder(final RequirementViewHolder holder, final int position) {
        if (requirements != null) {
            // Marking the holder non-recyclable keeps it out of the view pool, so the watchers and
            // listeners that bind adds to a row's views never end up attached to another
            // position's data.
            holder.setIsRecyclable(false);
            holder.bind(requirements.get(position), position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored only for onTouchScroll; before attachment a touch in a row's field schedules no
        // scroll.
        this.recyclerView = recyclerView;
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Null for -100, -200 and -1, which selects the link view branch below.
        final Requirement.ValueType valueType = toValueType(viewType);
        if (valueType != null) {
            switch (valueType) {
                case STR: {
                    view = new TextRequirementView(context);
                } break;
                case BOOL: {
                    view = new BoolRequirementView(context);
                } break;
                case NUM: {
                    view = new NumberRequirementView(context);
                } break;
                // List, date, date-time and enum rows share one selectable view class; their value
                // is shown as text, not edited in place.
                case NUM_LIST:
                case DATE_TIME:
                case DATE:
                case ENUM: {
                    view = new SelectRequirementView(context);
                } break;
                default:
                    view = null;
                    break;
            }
        } else {
            // The locale is applied first so the link view and its text resources resolve against
            // the preferred locale.
            applyLocale();
            LinkToOtherViewView linkItem = new LinkToOtherViewView(context);
            linkItem.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            if (viewType == -100) {
                linkItem.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkItem.setTextResource(R.string.menu_select_other_phone_desc);
            }
            linkItem.setArrowColor(R.color.accent);
            view = linkItem;
        }
        // Every row spans the list width and sizes its height to its content.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Receives a requirement after a row changed it; calls come only through the consumer set up
     * in subscribeRequirementChanges.
     */
    public interface RequirementSelectListener {
        void onRequirementSelected(Requirement requirement);
    }

    /**
     * Declared to throw Exception so it can run inside the chain's consumer lambda; a null
     * requirement or a missing listener is ignored.
     */
    private void notifyListener(Requirement requirement) throws Exception {
        if (requirement != null && listener != null) {
            listener.onRequirementSelected(requirement);
        }
    }

    /**
     * Inverts the ordinal() that getItemViewType emits, so this table is right only while the
     * enum's declaration order is BOOL, NUM, NUM_LIST, STR, ENUM, DATE, DATE_TIME. Otherwise a row
     * would get the view of another type and its holder would look up the wrong children.
     */
    private Requirement.ValueType toValueType(int val) {
        Requirement.ValueType result = null;
        switch (val) {
            case 0: result = Requirement.ValueType.BOOL;
                break;
            case 1: result = Requirement.ValueType.NUM;
                break;
            case 2: result = Requirement.ValueType.NUM_LIST;
                break;
            case 3: result = Requirement.ValueType.STR;
                break;
            case 4: result = Requirement.ValueType.ENUM;
                break;
            case 5: result = Requirement.ValueType.DATE;
                break;
            case 6: result = Requirement.ValueType.DATE_TIME;
                break;
            default:
                break;
        }
        return result;
    }

    private static void scrollTo(final LinearLayoutManager layoutManager, int position) {
        // An offset of 0 aligns the row's top edge with the top of the list.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Every touch event, moves included, posts its own scroll 500 ms later on a Handler tied to
     * the calling thread's looper. Returning false leaves the event to the touched view.
     */
    private boolean onTouchScroll(int position, View v, MotionEvent event) {
        if (recyclerView != null) {
            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (manager != null) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollTo(manager, position);
                    }
                }, 500);
            }
        }
        return false;
    }

    /**
     * Looks up only the children its view type has, so fields for other types stay null; each bind
     * helper either null-checks them or runs only for the matching type.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView titleView;

        private ImageView checkIcon;
        private EditText numberEdit;
        private ImageView arrowIcon;
        private View plusButton;
        private View minusButton;
        private TextView valueText;
        private TextView subTitleView;
        private EditText textEdit;
        private View.OnAttachStateChangeListener layoutAttachListener;

        RequirementViewHolder(View view, int viewType) {
            super(view);
            // Link rows use link_root, link_view and sub_title; value rows use root and attr_name
            // plus the controls of their own type.
            if (isSpecialId(viewType)) {
                rootView = view.findViewById(R.id.link_root);
                titleView = view.findViewById(R.id.link_view);
                subTitleView = view.findViewById(R.id.sub_title);
            } else {
                rootView = view.findViewById(R.id.root);
                titleView = view.findViewById(R.id.attr_name);
                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkIcon = view.findViewById(R.id.image_view);
                } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = view.findViewById(R.id.value_minus);
                    numberEdit = view.findViewById(R.id.number_value);
                    plusButton = view.findViewById(R.id.value_plus);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()
                        || viewType == Requirement.ValueType.ENUM.ordinal()
                        || viewType == Requirement.ValueType.DATE.ordinal()
                        || viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueText = view.findViewById(R.id.attr_value);
                    arrowIcon = view.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = view.findViewById(R.id.attr_text);
                }
            }
        }

        void bind(Requirement requirement, int position) {
            // Colour and typeface come from resolveTextColor and getTypeface, so an untouched
            // PARAMS row shows a light, default-coloured title and a filled one shows the primary
            // colour in regular weight.
            int textColor = resolveTextColor(requirement);
            Typeface tf = getTypeface(textColor);
            titleView.setTextColor(textColor);
            if (tf != null) {
                titleView.setTypeface(tf);
            }
            // Only link rows own a subtitle view, so it is styled only when isRequirement is
            // false.
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(textColor);
                subTitleView.setTypeface(tf);
            }
            titleView.setText(requirement.getName());
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            // The line limit comes from an integer resource and is applied after layout by
            // limitLines.
            limitLines(titleView, maxLines);
            // Rows with a value go to the handler for their type; rows without one, the link rows,
            // go to bindLinkRow.
            if (requirement.getValue() != null) {
                Requirement.ValueType type = requirement.getValue().getValueType();
                switch (type) {
                    case BOOL:
                        bindBoolValue(requirement, position);
                        break;
                    case NUM:
                        bindNumberRow(requirement, position);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        // List and enum rows are passed to setupItemView only in PARAMS mode; in
                        // other modes they are just displayed.
                        if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                            RequirementsAdapter.this.setupItemView(rootView, position);
                        }
                        bindEnumValue(requirement);
                        break;
                    case DATE_TIME:
                    case DATE:
                        if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                            RequirementsAdapter.this.setupItemView(rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                    case STR:
                        bindStringRow(requirement, titleView, textEdit, position);
                        // The string row gets a new text watcher on every bind, and
                        // addLayoutListener then replaces the holder's earlier layout hook rather
                        // than adding a second one.
                        addLayoutListener(textEdit);
                        break;
                    default:
                        break;
                }
            } else {
                bindLinkRow(requirement);
            }
        }

        /**
         * The comment row shows the draft comment; the phone row shows the formatted phone
         * followed, after a space, by OrderManager's order comment when both are non-empty. With
         * no phone the result is null, which clears the subtitle.
         */
        private void bindLinkRow(final Requirement requirement) {
            if (requirement != null) {
                if (requirement.getRequirementId() == -100) {
                    subTitleView.setText(getCommentText());
                } else if (requirement.getRequirementId() == -200) {
                    String paymentText = getExtraText();
                    String otherPhone = getOtherPhone();
                    String result = !TextUtils.isEmpty(otherPhone) ? formatMarkup(otherPhone) : null;
                    if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(paymentText)) {
                        result += " " + paymentText;
                    }
                    subTitleView.setText(result);
                }
                // The clickable area is passed to setupItemView with the row id (-100 or -200) in
                // place of an adapter position.
                RequirementsAdapter.this.setupItemView(rootView.findViewById(R.id.clickable), (int) requirement.getRequirementId());
            }
        }

        private void bindBoolValue(final Requirement item, int position) {
            if (checkIcon != null) {
                // A missing current value hides the icon and installs no click handler, so such a
                // row cannot be toggled.
                if (item.getValue() == null || item.getValue().getCurrentValue() == null) {
                    checkIcon.setVisibility(View.INVISIBLE);
                } else {
                    updateCheckIcon(item);
                    setCheckClickListener(item, position);
                }
            }
        }

        private void setCheckClickListener(final Requirement item, final int position) {
            // Only PARAMS rows toggle on click; the other modes show the state without a listener.
            if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                checkIcon.setOnClickListener((v) -> toggleBoolValue(item, position, v));
            }
        }

        private void updateCheckIcon(final Requirement item) {
            // The checked drawable depends on mode through getCheckedIcon; the unchecked box is
            // always tinted with the accent colour.
            Drawable img = item.getValue().getBooleanValue() ? getCheckedIcon() : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkIcon.setImageDrawable(img);
        }

        private void setStepClickListener(final View button, final EditText editView,
                                          final AdapterConfig.StepDirection direction,
                                          final Requirement item, final String decimalSeparator) {
            // Any null argument, or a requirement without a value, leaves the button without a
            // click handler.
            if (button != null && editView != null && direction != null
                    && item != null && item.getValue() != null) {
                button.setOnClickListener((v) -> stepValue(item, direction, editView, decimalSeparator, v));
            }
        }

        /**
         * Treats the number value as milliseconds since the epoch, which is what Date.setTime
         * takes; zero or a negative value shows a dash. DATE uses dd.MM.yyyy, and DATE_TIME adds
         * HH:mm or HH:mm:ss according to isUseSecondsForDateTime.
         */
        private void bindDateValue(final Requirement item) {
            if (item != null && item.getValue() != null) {
                int textColor = resolveTextColor(item);
                Typeface tf = getTypeface(textColor);
                valueText.setTextColor(textColor);
                if (tf != null) {
                    titleView.setTypeface(tf);
                }
                Requirement.Value value = item.getValue();
                TimeProvider timeProvider = TimeProvider.getInstance();
                if (value != null) {
                    Requirement.ValueType type = value.getValueType();
                    if (type == Requirement.ValueType.DATE) {
                        long dateVal = value.getNumberValue();
                        if (dateVal <= 0) {
                            valueText.setText("—");
                        } else {
                            final Date date = new Date();
                            date.setTime(dateVal);
                            valueText.setText(timeProvider.format(date, "dd.MM.yyyy"));
                        }
                    } else if (type == Requirement.ValueType.DATE_TIME) {
                        long dateVal = value.getNumberValue();
                        if (dateVal <= 0) {
                            valueText.setText("—");
                        } else {
                            final Date date = new Date();
                            date.setTime(dateVal);
                            valueText.setText(timeProvider.format(date,
                                    value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm"
                            ));
                        }
                    }
                    // The arrow appears only in PARAMS, where the row is passed to setupItemView;
                    // elsewhere it is removed from layout.
                    arrowIcon.setVisibility(mode == AdapterConfig.ParamsDisplayMode.PARAMS ? View.VISIBLE : View.GONE);
                }
                // In STATUS and HISTORY the value's right margin and padding are cleared so the
                // text sits against the row's right edge.
                if (isStatusOrHistory()) {
                    RequirementsAdapter.this.clearRightMargin(valueText);
                    RequirementsAdapter.this.clearRightPadding(valueText);
                }
            }
        }

        /**
         * For NUM_LIST the fractional part decides the format: 3.0 gives remainder 0 and goes
         * through integerFormat as "3", while 2.5 gives remainder 0.5 and goes through
         * FractionFormatter with the digit count from NumberUtils.getFractionDigits. An empty ENUM
         * string shows a dash.
         */
        private void bindEnumValue(final Requirement item) {
            if (item != null && item.getValue() != null) {
                int textColor = resolveTextColor(item);
                Typeface tf = getTypeface(textColor);
                valueText.setTextColor(textColor);
                if (tf != null) {
                    titleView.setTypeface(tf);
                }
                Requirement.Value value = item.getValue();
                if (value != null) {
                    Requirement.ValueType type = value.getValueType();
                    if (type == Requirement.ValueType.NUM_LIST) {
                        double sourceValue = value.getDecimalValue();
                        // The cast truncates toward zero, so for -2.5 the remainder is -0.5, still
                        // non-zero, and the fraction path is taken.
                        int resultValue = (int) sourceValue;
                        double remainder = sourceValue - resultValue;
                        if (remainder != 0.0) {
                            String str = String.valueOf(sourceValue);
                            if (!TextUtils.isEmpty(str)) {
                                int precision = NumberUtils.getFractionDigits((float) sourceValue);
                                FractionFormatter ff = new FractionFormatter(decimalFormat, precision);
                                valueText.setText(ff.formatWithPrecision(str, sourceValue));
                            }
                        } else {
                            valueText.setText(integerFormat.format(resultValue));
                        }
                    } else if (type == Requirement.ValueType.ENUM) {
                        String result = value.getStringValue();
                        if (TextUtils.isEmpty(result)) {
                            result = "—";
                        }
                        valueText.setText(result);
                    }
                    arrowIcon.setVisibility(mode == AdapterConfig.ParamsDisplayMode.PARAMS ? View.VISIBLE : View.GONE);
                }
                if (isStatusOrHistory()) {
                    RequirementsAdapter.this.clearRightMargin(valueText);
                    RequirementsAdapter.this.clearRightPadding(valueText);
                }
            }
        }

        /**
         * A line count exists only after layout, so the check runs in a global layout listener
         * that removes itself first and therefore runs once. Text longer than maxLines is cut near
         * the end of line maxLines and ends with an ellipsis, and setLines fixes the height at the
         * resulting count.
         */
        private void limitLines(final TextView view, final int maxLines) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int resultLines;
                            if (view.getLineCount() > maxLines) {
                                int lineEndIndex = view.getLayout().getLineEnd(maxLines - 1);
                                String text = view.getText().subSequence(0, lineEndIndex - maxLines).toString().trim() + "…";
                                view.setText(text);
                                resultLines = maxLines;
                            } else {
                                resultLines = view.getLineCount();
                            }
                            view.setLines(resultLines);
                        }
                    }
            );
        }

        /**
         * Order matters: the input filter and formatting watcher are set before bindValueText
         * writes the stored value, and addValueWatcher is added only afterwards. That way the
         * initial text is not parsed back into the requirement or published as a change.
         */
        private void bindNumberRow(final Requirement item, int position) {
            if (minusButton != null && numberEdit != null && plusButton != null) {
                int textColor = resolveTextColor(item);
                Typeface tf = getTypeface(textColor);
                numberEdit.setTextColor(textColor);
                if (tf != null) {
                    titleView.setTypeface(tf);
                }
                if (item.getValue() != null) {
                    final String decimalSeparator = NumberUtils.getDecimalSeparator();
                    final String groupingSeparator = NumberUtils.getGroupingSeparator();
                    // Outside PARAMS both steppers are removed from layout, and further down the
                    // field is disabled, so the number is shown but cannot change.
                    if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                        setStepClickListener(minusButton, numberEdit, AdapterConfig.StepDirection.SUB,
                                item, decimalSeparator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }
                    if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                        setStepClickListener(plusButton, numberEdit, AdapterConfig.StepDirection.ADD,
                                item, decimalSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }
                    setEditClickListeners(numberEdit);
                    limitEditWidth(numberEdit);
                    setNumberFilters(item, numberEdit, decimalSeparator, groupingSeparator);
                    bindValueText(item, numberEdit);
                    addValueWatcher(item, position, numberEdit);
                    numberEdit.setEnabled(mode == AdapterConfig.ParamsDisplayMode.PARAMS);

                    // Read-only STATUS and HISTORY rows push the number to the right edge by end
                    // gravity and by clearing the right margin and padding.
                    if (isStatusOrHistory()) {
                        RequirementsAdapter.this.setRightGravity(numberEdit);
                        RequirementsAdapter.this.clearRightMargin(numberEdit);
                        RequirementsAdapter.this.clearRightPadding(numberEdit);
                    }
                }

                // Touch scrolling is set even when the requirement has no value.
                RequirementsAdapter.this.setScrollOnTouch(numberEdit, position);
            }
        }

        private void setEditClickListeners(final EditText vt) {
            // A tap or gaining focus selects the whole number, so typing replaces it instead of
            // inserting digits into it.
            vt.setOnClickListener((v) -> selectAllOnClick(vt, v));
            vt.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(vt, v, hasFocus));
        }

        private static void selectAllOnClick(EditText editText, View view) {
            if (editText.getText() != null) {
                // Clearing and then requesting focus makes the focus listener fire again even when
                // the field already had focus, before selectAll runs here as well.
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        private static void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        /**
         * Decimal values get DecimalInputFilter and a DecimalTextWatcher with the type's fraction
         * length, maximum and minimum. Integer values get a NumericInputFilter that also accepts
         * the grouping separator, plus '-' when negatives are allowed, and a watcher with fraction
         * length 0. setFilters replaces earlier filters, but each call adds another watcher.
         */
        private void setNumberFilters(final Requirement item, final EditText editText,
                                      final String decimalSeparator, final String groupingSeparator) {
            TextWatcher watcher;
            if (item.getValue().isDecimalValue()) {
                editText.setFilters(new InputFilter[]{ new DecimalInputFilter() });
                watcher = new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator,
                        item.getValue().getTypeNumFracLen(),
                        item.getValue().getTypeNumMaxValue(), item.getValue().getTypeNumMinValue());
            } else {
                String array = item.getValue().negativeValuesAllowed() ? "-" + groupingSeparator : groupingSeparator;
                NumericInputFilter fl = new NumericInputFilter();
                fl.setAcceptedChars(array);
                editText.setFilters(new InputFilter[]{ fl });
                watcher = new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator,
                        0, item.getValue().getTypeNumMaxValue(), item.getValue().getTypeNumMinValue()
                );
            }
            editText.addTextChangedListener(watcher);
        }

        private void limitEditWidth(EditText editText) {
            int controlSize = (int) RequirementsAdapter.this.context.getResources().getDimension(R.dimen.attr_number_control_size);
            // The cap is half the screen width minus two stepper sizes and four small margins. For
            // example, with a 1080 px screen, 96 px controls and 8 px margins it is 540 − 192 − 32
            // = 316 px.
            editText.setMaxWidth(DisplayUtils.getScreenWidth() / 2 - controlSize * 2 - (int) context.getResources().getDimension(R.dimen.small_margin) * 4);
        }

        /**
         * For decimal values the float's fraction digits choose the format: 12.0 has 0 digits and
         * becomes integerFormat's "12", while 1.25 goes through FractionFormatter. For integer
         * types a non-zero decimal value is truncated, otherwise the number value is used, so 0.0
         * with number 4 gives "4". setText runs every watcher on the field.
         */
        private void bindValueText(Requirement requirement, EditText valueText) {
            Requirement.Value value;
            String result;
            value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float origValue = (float) value.getDecimalValue();
                        String origStr = String.valueOf(origValue);
                        int precision = NumberUtils.getFractionDigits(origValue);
                        if (precision > 0) {
                            decimalFormat.setMinimumFractionDigits(0);
                            FractionFormatter fr = new FractionFormatter(decimalFormat, precision);
                            result = fr.formatWithPrecision(origStr, origValue);
                        } else {
                            result = integerFormat.format((int) origValue);
                        }
                    } else {
                        result = String.valueOf(requirement.getValue().getNumberValue());
                    }
                } else {
                    double dbl = value.getDecimalValue();
                    long longVal = dbl != 0.0 ? (long) dbl : value.getNumberValue();
                    result = String.valueOf(longVal);
                }
                valueText.setText(result);
            }
        }

        /**
         * Used after an integer step. For a decimal value whose string lacks the locale separator,
         * when that separator is not ".", the dot is swapped and the fraction zero-padded to
         * getTypeNumFracLen: with "," and fraction length 2, 2.5 becomes "2.5", then "2,5", then
         * "2,50".
         */
        private void setNumberText(final Requirement item, final EditText numberEdit, final String decimalSeparator) {
            Requirement.Value itemValue = item.getValue();
            if (itemValue != null) {
                if (itemValue.isDecimalValue()) {
                    String stringValue = String.valueOf((float) itemValue.getDecimalValue());
                    if (!TextUtils.isEmpty(stringValue) && !stringValue.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        stringValue = stringValue.replaceAll("[.]", decimalSeparator);
                        int index = stringValue.indexOf(decimalSeparator);
                        String fracLen = stringValue.substring(index + 1);
                        int len = fracLen.length();
                        int origLen = itemValue.getTypeNumFracLen();
                        if (len < itemValue.getTypeNumFracLen()) {
                            stringValue += HtmlUtils.repeat("0", origLen - len);
                        }
                    }
                    numberEdit.setText(stringValue);
                } else {
                    numberEdit.setText(String.valueOf(itemValue.getNumberValue()));
                }
            }
        }

        /**
         * The stored text is written before addTextWatcher, so the initial fill is not published
         * as an edit; an empty stored value leaves the field's existing text as it is.
         */
        private void bindStringRow(final Requirement requirement, final TextView titleView,
                                   final EditText textEdit, int position) {
            if (requirement != null && requirement.getValue() != null && textEdit != null) {
                int textColor = resolveTextColor(requirement);
                Typeface tf = getTypeface(textColor);
                titleView.setTextColor(textColor);
                if (tf != null) {
                    titleView.setTypeface(tf);
                }
                String displayString = requirement.getValue().getStringValue();
                if (!TextUtils.isEmpty(displayString)) {
                    textEdit.setText(displayString);
                }
                addTextWatcher(requirement, textEdit, position);
                textEdit.setEnabled(mode == AdapterConfig.ParamsDisplayMode.PARAMS);
                // setFilters replaces any earlier filters with a single length cap from
                // getTypeStrMaxLen.
                textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});
                if (RequirementsAdapter.this.isStatusOrHistory()) {
                    RequirementsAdapter.this.clearRightMargin(textEdit);
                    RequirementsAdapter.this.clearRightPadding(textEdit);
                }
                // Touch scrolling and the editor-action handler are set only when the row has a
                // value and a text field.
                textEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(textEdit, v, actionId, event));
                RequirementsAdapter.this.setScrollOnTouch(textEdit, position);
            }
        }

        /**
         * Removes all whitespace, turns commas into dots and drops one trailing dot: "1 234,"
         * becomes "1234." and then "1234", ready for NumberUtils parsing.
         */
        private String normalizeNumericInput(Editable s) {
            String str = s.toString();
            String trimmed = str.trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
            if (trimmed.length() > 1 && trimmed.endsWith(".") || trimmed.endsWith(",")) {
                trimmed = trimmed.substring(0,trimmed.length() - 1);
            }
            return trimmed;
        }

        /**
         * Every change stores the trimmed text in the requirement, writes the requirement back at
         * its position and publishes it. The title is restyled only when its colour actually
         * changes, for example when the first character moves an empty PARAMS row from the default
         * colour to the primary colour.
         */
        private void addTextWatcher(final Requirement requirement, final EditText textEdit, final int position) {
            textEdit.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (requirements != null) {
                                String val = s.toString().trim();
                                requirement.getValue().setCurrentValue(val);
                                requirements.set(position, requirement);
                                publishChange(requirement);
                            }
                            int textColor = resolveTextColor(requirement);
                            Typeface tf = getTypeface(textColor);
                            if (titleView.getCurrentTextColor() != textColor) {
                                titleView.setTextColor(textColor);
                                if (tf != null) {
                                    titleView.setTypeface(tf);
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    }
            );
        }

        private void addValueWatcher(final Requirement requirement, final int position, final EditText editText) {
            editText.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (requirements != null) {
                                // The value is parsed as a double or an integer according to
                                // isDecimalValue, then stored, written back by position and
                                // published; "1 234" is stored as 1234.
                                final String original = normalizeNumericInput(s);
                                if (requirement.getValue().isDecimalValue()) {
                                    requirement.getValue().setCurrentValue(NumberUtils.parseDouble(original));
                                } else {
                                    requirement.getValue().setCurrentValue(NumberUtils.parseInteger(original));
                                }
                                requirements.set(position, requirement);
                                int textColor = resolveTextColor(requirement);
                                Typeface tf = getTypeface(textColor);
                                if (titleView.getCurrentTextColor() != textColor) {
                                    titleView.setTextColor(textColor);
                                }
                                if (tf != null) {
                                    titleView.setTypeface(tf);
                                }
                                if (editText.getCurrentTextColor() != textColor) {
                                    editText.setTextColor(textColor);
                                }
                                publishChange(requirement);
                            }
                        }
                    }
            );
        }

        /**
         * Done and Next both drop focus and hide the keyboard. Returning true marks every action
         * as handled, so the IME's default action, such as moving to the next field, does not run.
         */
        private boolean onEditorAction(EditText currentEdit, TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                resetFocus(currentEdit);
                hideKeyboard(textView);
            }
            return true;
        }

        private void hideKeyboard(View view) {
            if (view != null) {
                // The keyboard is hidden for the window that holds the given view, found through
                // its window token.
                final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * The default attribute colour, which marks an untouched value, gets the light sans-serif
         * face; every other colour gets regular sans-serif.
         */
        private Typeface getTypeface(int textColor) {
            return Typeface.create(
                    textColor == ContextCompat.getColor(context, R.color.attrs_default_text_color) ? "sans-serif-light" : "sans-serif", Typeface.NORMAL
            );
        }

        /**
         * In PARAMS the default colour marks an untouched value: a false boolean, an empty
         * non-null string, or a numeric, list, enum or date value that was never changed. A STR
         * value that is null falls to the primary colour. Outside PARAMS value rows are always
         * primary. Link rows turn primary only in PARAMS with a non-empty comment or phone.
         */
        private int resolveTextColor(final Requirement requirement) {
            final Context appContext = TaxophoneApplication.instance();
            int result = ContextCompat.getColor(appContext, R.color.attrs_default_text_color);
            if (requirement != null) {
                Requirement.Value requirementValue = requirement.getValue();
                if (requirementValue != null) {
                    Requirement.ValueType valueType = requirementValue.getValueType();
                    if (mode == AdapterConfig.ParamsDisplayMode.PARAMS
                            && ((valueType == Requirement.ValueType.BOOL && !requirementValue.getBooleanValue())
                                || (valueType == Requirement.ValueType.STR && requirementValue.getStringValue() != null
                                    && requirementValue.getStringValue().isEmpty())
                                || (valueType == Requirement.ValueType.NUM
                                    || valueType == Requirement.ValueType.NUM_LIST
                                    || valueType == Requirement.ValueType.ENUM
                                    || valueType == Requirement.ValueType.DATE
                                    || valueType == Requirement.ValueType.DATE_TIME) && !requirementValue.isValueChanged())
                            ) {
                        result = ContextCompat.getColor(appContext, R.color.attrs_default_text_color);
                    } else {
                        result = ContextCompat.getColor(appContext, R.color.primary_text_color);
                    }
                } else if (mode == AdapterConfig.ParamsDisplayMode.PARAMS) {
                    if (isCommentRequirement(requirement) && !getCommentText().isEmpty()
                        || isPhoneRequirement(requirement) && !getOtherPhone().isEmpty()) {
                        result = ContextCompat.getColor(appContext, R.color.primary_text_color);
                    }
                }
            }
            return result;
        }

        private boolean isCommentRequirement(final Requirement requirement) {
            return requirement.getRequirementId() == -100;
        }

        private boolean isPhoneRequirement(final Requirement requirement) {
            return requirement.getRequirementId() == -200;
        }

        /**
         * The slot layout comes from AppSettings, with old separators replaced by new ones before
         * parsing, or from PredefinedSlots.DEFAULT_SLOTS when no setting exists; an empty value
         * gives null.
         */
        private String formatMarkup(String value) {
            String result = null;
            if (!TextUtils.isEmpty(value)) {
                String s = AppSettings.getInstance().getSlots();
                SlotListFormatter formatter = SlotListFactory.create(s == null ? PredefinedSlots.DEFAULT_SLOTS
                        : new SlotParser().parse(s.replace(AuthSeparators.OLD_SEPARATOR, AuthSeparators.NEW_SEPARATOR)));
                formatter.setValue(value);
                result = formatter.toString();
            }
            return result;
        }

        /**
         * Never returns null, so resolveTextColor can call isEmpty on the result directly; the
         * same holds for the two getters below.
         */
        private String getCommentText() {
            final String comment = OrderManager.getInstance().getDraft().getComment();
            return comment != null ? comment : "";
        }

        private String getOtherPhone() {
            final String orderPhone = OrderManager.getInstance().getPassengerPhone();
            return orderPhone != null ? orderPhone : "";
        }

        private String getExtraText() {
            final String paymentText = OrderManager.getInstance().getOrderComment();
            return paymentText != null ? paymentText : "";
        }

        /**
         * PARAMS shows the plain checked icon; other modes tint it with the disabled secondary
         * accent to mark it read-only.
         */
        private Drawable getCheckedIcon() {
            return mode == AdapterConfig.ParamsDisplayMode.PARAMS ? BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        /**
         * Keeps at most one global layout hook per holder. It first unregisters the previous
         * attach listener and, if the field is attached, removes its layout listener. It then
         * registers the new hook now if attached and on every later attach, removing it again on
         * detach.
         */
        private void addLayoutListener(EditText editText) {
            if (layoutAttachListener != null) {
                editText.removeOnAttachStateChangeListener(layoutAttachListener);
                if (editText.isAttachedToWindow()) {
                    layoutAttachListener.onViewDetachedFromWindow(editText);
                }
            }
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> refocusIfKeyboardHidden(editText);
            layoutAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            };
            if (editText.isAttachedToWindow()) {
                layoutAttachListener.onViewAttachedToWindow(editText);
            }
            editText.addOnAttachStateChangeListener(layoutAttachListener);
        }

        /**
         * This runs on every layout pass of the tree while the field is attached to the window. Once
         * the keyboard is closed, focus is taken from the text field.
         */
        private void refocusIfKeyboardHidden(EditText editText) {
            // The root view is used because the keyboard check compares the whole window's visible
            // frame with the root's bottom.
            View root = editText.getRootView();
            if (!isKeyboardVisible(root)) {
                resetFocus(editText);
            }
        }

        /**
         * Clearing focus from the decor view and then switching focusability off and back on makes
         * the field drop focus while staying focusable for the next touch.
         */
        private void resetFocus(EditText editText) {
            if (editText != null) {
                if (context instanceof AppCompatActivity) {
                    Window window = ((AppCompatActivity) context).getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            decorView.clearFocus();
                        }
                    }
                }

                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        /**
         * The keyboard counts as visible when the window's visible frame ends more than 100 dp
         * above the root's bottom. For example, at density 2.75 the threshold is 275 px, so an 800
         * px keyboard qualifies and a 60 px navigation gap does not.
         */
        private boolean isKeyboardVisible(View rootView) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
            int heightDiff = rootView.getBottom() - r.bottom;
            return heightDiff > metrics.density * 100;
        }

        /**
         * The View parameter is the clicked view, which hides the holder's field; the icon update
         * uses this.checkIcon. The flipped value is written back by position and published.
         */
        private void toggleBoolValue(final Requirement requirement, final int position, final View checkIcon) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }
            Drawable img = requirement.getValue().getBooleanValue() ? getCheckedIcon()
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            this.checkIcon.setImageDrawable(img);
            int textColor = resolveTextColor(requirement);
            Typeface tf = getTypeface(textColor);
            if (titleView.getCurrentTextColor() != textColor) {
                titleView.setTextColor(textColor);
                if (tf != null) {
                    titleView.setTypeface(tf);
                }

            }
            publishChange(requirement);
        }

        /**
         * Decimal values clamp when the step would reach or pass a bound. For example, 1.5 plus
         * step 0.5 with maximum 2 gives 2.0, which is not below 2, so the maximum is stored.
         * Integer values accept results equal to a bound: 4 plus 1 with maximum 5 gives 5.
         */
        private void stepValue(final Requirement item, final AdapterConfig.StepDirection direction,
                               final EditText numberEdit,
                               final String decimalSeparator,
                               final View stepButton) {
            if (item.getValue().isDecimalValue()) {
                double value = item.getValue().getDecimalValue();
                double maxValue = item.getValue().getTypeNumMaxValue();
                double minValue = item.getValue().getTypeNumMinValue();
                double step = item.getValue().getTypeNumIncrement();
                float newValue = (float) (direction == AdapterConfig.StepDirection.ADD ? value + step : value - step);
                Number currentValue;
                if (newValue < maxValue && newValue > minValue) {
                    currentValue = newValue;
                } else {
                    currentValue = direction == AdapterConfig.StepDirection.ADD ? maxValue : minValue;
                }
                item.getValue().setCurrentValue(currentValue);
                publishChange(item);
                // bindValueText's setText also runs addValueWatcher, which parses the shown text
                // back into the value and publishes it again.
                bindValueText(item, numberEdit);
            } else {
                long value = item.getValue().getNumberValue();
                long maxValue = (long) item.getValue().getTypeNumMaxValue();
                long minValue = (long) item.getValue().getTypeNumMinValue();
                long step = (long) item.getValue().getTypeNumIncrement();
                long incValue = direction == AdapterConfig.StepDirection.ADD ? value + step : value - step;
                if (incValue <= maxValue && incValue >= minValue) {
                    item.getValue().setCurrentValue(incValue);
                    publishChange(item);
                } else {
                    // When out of range the integer value is clamped to the bound in the step's
                    // direction without publishing here; the watcher run by setNumberText below
                    // then publishes the shown value.
                    Long bound = direction == AdapterConfig.StepDirection.ADD ? maxValue : minValue;
                    item.getValue().setCurrentValue(bound);
                }
                // setNumberText's setText runs the field's watchers, so the stepped value passes
                // through DecimalTextWatcher and is then parsed and published by addValueWatcher.
                setNumberText(item, numberEdit, decimalSeparator);
            }
        }
    }

    /**
     * Without a listener nothing is pushed, so edits still change the requirement and the list but
     * produce no callbacks.
     */
    private void publishChange(Requirement requirement) {
        if (listener != null) {
            requirementSubject.c(requirement);
        }
    }

    /**
     * STATUS and HISTORY share the read-only layout tweaks; PARAMS and a null mode get neither.
     */
    private boolean isStatusOrHistory() {
        return mode == AdapterConfig.ParamsDisplayMode.STATUS || mode == AdapterConfig.ParamsDisplayMode.HISTORY;
    }

    private void setRightGravity(EditText editText) {
        if (editText != null) {
            // The text is aligned to the end edge and centred vertically.
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        }
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws ClassCastException;
     * the change is applied through setLayoutParams and a new layout pass.
     */
    private void clearRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.rightMargin = 0;
            view.setLayoutParams(lp);
            view.requestLayout();
        }
    }

    /**
     * Only TextView subclasses, EditText included, are changed; the right padding becomes 0 and
     * the other three sides are kept.
     */
    private void clearRightPadding(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), 0, tv.getPaddingBottom());
        }
    }

}
