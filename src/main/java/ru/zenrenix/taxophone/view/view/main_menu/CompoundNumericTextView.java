/*
 * Single-line input field, built on TextInputLayout, for the departure's entrance or apartment.
 * displayType chooses which departure field onContentReady copies in, and inputType chooses the
 * keyboard and the added filter. The text watcher and the editor listener are built once in the
 * constructor, attached when the view joins a window and removed when it leaves. As the user
 * types, the watcher toggles the clear button and the helper text, and the IME Done action is
 * reported to the ActionListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.HtmlUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.NumericInputFilter;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;

public class CompoundNumericTextView extends BaseOverScrollView {

    private DisplayType displayType = DisplayType.NONE;
    /**
     * Stays null until setNumericInput is called. While null, applyInputFilters adds no filter and
     * leaves the input type as it is.
     */
    private InputKind inputType;

    private TextInputLayout entranceLayout;
    private TextInputEditText inputView;
    private ImageView clearButton;

    private ActionListener actionListener;

    private TextWatcher textWatcher;
    /**
     * Both listeners are built once in the constructor. The same instances are added on attach and
     * removed on detach, so reattaching does not add duplicates.
     */
    private TextView.OnEditorActionListener editorActionListener;

    public interface ActionListener {

        void onDoneAction();
    }

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum InputKind {
        NUMBERS,
        TEXT
    }

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_compound_numeric_text_view, this, true);
        findViews();

        setupClearButton();
        setupFocusListener();

        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void findViews() {
        entranceLayout = (TextInputLayout) findViewById(R.id.entrance_layout);
        inputView = ((TextInputEditText) findViewById(R.id.entrance_content));
        clearButton = (ImageView) findViewById(R.id.clear_entrance);
    }

    public void setNumericInput() {
        inputType = InputKind.NUMBERS;
    }

    public void showHelperText(String message, boolean hasError) {
        if (message == null) {
            // A null message turns the helper text off; any other message, even a single space,
            // turns it on.
            entranceLayout.setHelperTextEnabled(false);
            entranceLayout.setHelperText(null);
        } else {
            entranceLayout.setHelperTextEnabled(true);
            entranceLayout.setHelperText(message);
            // The color resource is holo red dark for errors and the order history text color
            // otherwise.
            final ColorStateList color = e.a_2.a(getContext(), hasError
                    ? android.R.color.holo_red_dark
                    : R.color.order_history_text_color);
            entranceLayout.setHelperTextColor(color);
        }
    }

    public String getContent() {
        if (inputView.getText() != null) {
            // The text is trimmed. With no editable text the result is empty.
            return inputView.getText().toString().trim();
        }
        return "";
    }

    public TextInputEditText getEditableView() {
        return inputView;
    }

    private void removeTextWatcher() {
        inputView.removeTextChangedListener(textWatcher);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addTextWatcher();
        setEditorListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeTextWatcher();
        removeEditorListener();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onContentReady() {
        // The field is filled before the clear button and filters are updated, so both reflect the
        // text just set. NONE fills nothing.
        if (displayType == DisplayType.ENTRANCE) {
            fillEntrance();
        } else if (displayType == DisplayType.APARTMENT) {
            fillApartment();
        }

        updateClearButton();
        applyInputFilters();
    }

    private void setupFocusListener() {
        inputView.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
    }

    public void setAction(int imeOption) {
        inputView.setImeOptions(imeOption);
    }

    public void setDisplayType(DisplayType type) {
        if (type != null) {
            // A null type is ignored and the previous one is kept.
            displayType = type;
        }
    }

    public void setListener(ActionListener listener) {
        this.actionListener = listener;
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(v -> onClearClick(v));
    }

    private void onClearClick(View v) {
        inputView.setText(null);
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && inputView.getText() != null) {
            // Gaining focus moves the cursor to the end of the text.
            inputView.setSelection(inputView.getText().length());
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (actionListener != null) {
                actionListener.onDoneAction();
            }
        }
        // Returning false leaves the action unconsumed, so the default IME handling still runs
        // after the listener.
        return false;
    }

    private void removeEditorListener() {
        inputView.setOnEditorActionListener(null);
    }

    private void fillApartment() {
        final AddressBeforeCreating address = OrderManager.getInstance().getDeparture();
        // With no departure the text is left as it was, but the hint is still set, from an HTML
        // string.
        if (address != null) {
            inputView.setText(address.getApartmentNumber());
        }
        entranceLayout.setHint(HtmlUtils.fromHtml(getResources().getString(R.string.apartment_label)));
    }

    private void setEditorListener() {
        inputView.setOnEditorActionListener(editorActionListener);
    }

    private void fillEntrance() {
        final AddressBeforeCreating address = OrderManager.getInstance().getDeparture();
        if (address != null) {
            inputView.setText(address.getEntranceNumber());
        }
        entranceLayout.setHint(R.string.address_editable_entrance);
        // The required hint is shown only when the entrance is required, the first address exists and its
        // entrance is empty. Otherwise the helper text is turned off.
        final String message = OrderManager.getInstance().isEntranceRequired()
                && address != null
                && TextUtils.isEmpty(address.getEntranceNumber())
                ? getResources().getString(R.string.address_editable_entrance_required_hint)
                : null;
        showHelperText(message, true);
    }

    private void applyInputFilters() {
        // The filters already on the field are kept and one more is added, so each onContentReady
        // call appends another filter of the chosen kind.
        final List<InputFilter> filters = new ArrayList<>(Arrays.asList(inputView.getFilters()));
        if (inputType == InputKind.TEXT) {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT);
            final InputFilter filter = new CommentInputFilter();
            filters.add(filter);
        } else if (inputType == InputKind.NUMBERS) {
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            final InputFilter filter = new NumericInputFilter();
            filters.add(filter);
        }

        final InputFilter[] filtersArray = new InputFilter[filters.size()];
        filters.toArray(filtersArray);
        inputView.setFilters(filtersArray);
    }

    private void updateClearButton() {
        final String existingText = (inputView.getText() != null)
                ? inputView.getText().toString()
                : null;

        // The button shows for any non-empty, untrimmed text, so a lone space keeps it visible.
        final int visibility = (existingText != null
                && !existingText.isEmpty()) ? VISIBLE : GONE;
        clearButton.setVisibility(visibility);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    private TextWatcher getWatcher() {
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Display type NONE leaves this watcher idle.
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    // A single space keeps the helper text enabled with a blank message, whereas
                    // null would disable it. The required hint is shown for ENTRANCE only.
                    String hint = " ";
                    if (s != null && !s.toString().isEmpty()) {
                        clearButton.setVisibility(VISIBLE);
                    } else {
                        clearButton.setVisibility(GONE);
                        if (displayType == DisplayType.ENTRANCE
                                && OrderManager.getInstance().isEntranceRequired()) {
                            hint = getResources().getString(R.string.address_editable_entrance_required_hint);
                        }
                    }
                    // hasError is always true, so the helper text is red in both cases. For
                    // example, with the entrance required, clearing an ENTRANCE field hides the
                    // clear button and shows the required hint; typing a digit shows the button
                    // and blanks the hint.
                    showHelperText(hint, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        return textWatcher;
    }

    private void addTextWatcher() {
        inputView.addTextChangedListener(textWatcher);
    }
}
