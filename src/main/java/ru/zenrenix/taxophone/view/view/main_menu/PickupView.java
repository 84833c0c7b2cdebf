/*
 * Provides the pickup-details panel for the order's departure address from the OrderManager
 * singleton, with fields for entrance, apartment and a free-text comment. onContentReady fills the
 * fields from that address and shows or hides them according to two OrderManager flags.
 * onDoneAction writes the trimmed values back to the address and, when canSendFinishViewEvent is
 * true, tells the EntranceListener through onRefresh. The Done key, onDoneButtonClick and
 * canProceed first check whether the entrance is required and empty, and can show
 * EntranceRequiredDialog instead of saving. The text watcher and editor-action listener are active
 * only while the view is attached to a window, and entrance focus changes are logged to Analytics.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.EntranceRequiredDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.Analytics;

import app.util.NumberUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;

public class PickupView extends BaseOverScrollView
    implements CompoundNumericTextView.ActionListener, EntranceRequiredDialog.EntranceRequiredListener {

  private TextInputLayout commentLayout;
  private TextInputEditText commentEdit;
  /**
   * Built once in init, so that the same instance can be added on attach and removed on detach;
   * removeTextChangedListener needs the same object that was added.
   */
  private TextWatcher textWatcher;
  private TextView.OnEditorActionListener actionListener;
  private CompoundNumericTextView entranceView;
  private CompoundNumericTextView apartmentView;
  private EntranceListener listener;
  private ImageView clearButton;
  /**
   * When false, onDoneAction and onSkipEntrance still update the address but do not call
   * listener.onRefresh.
   */
  private boolean canSendFinishViewEvent = true;

  public PickupView(Context context) {
    super(context);
    init();
  }

  /**
   * With the entrance required and empty, nothing is saved. The dialog appears only if the
   * listener blocks; otherwise the press does nothing.
   */
  private void onDoneButtonClick() {
    if (OrderManager.getInstance().isEntranceRequired()
        && TextUtils.isEmpty(entranceView.getContent())) {
      if (listener != null && listener.shouldBlockForEmptyEntrance()) {
        showEmptyEntranceDialog();
        hideSoftKeyboard(entranceView);
      }
    } else {
      onDoneAction();
    }
  }

  public void showEmptyEntranceDialog() {
    EntranceRequiredDialog entranceRequiredDialog = new EntranceRequiredDialog();
    entranceRequiredDialog.setListener(this);
    entranceRequiredDialog.setCancelable(false);
    // The context must be an AppCompatActivity, because the cast throws ClassCastException for any
    // other context.
    AppCompatActivity activity = (AppCompatActivity) getContext();
    entranceRequiredDialog.show(activity.getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
  }

  /**
   * Used by the delayed path in scheduleEntranceFocus, while focusEntranceNow does the same work
   * for the posted path in focusEntranceLater.
   */
  private void focusEntranceView() {
    entranceView.requestFocus();
    toggleSoftKeyboard();
  }

  private void focusEntranceNow() {
    entranceView.requestFocus();
    toggleSoftKeyboard();
  }

  private void setupFocusListeners() {
    commentEdit.setOnFocusChangeListener((view, hasFocus) -> onCommentFocusChanged(view, hasFocus));
    entranceView.getEditableView().setOnFocusChangeListener(
        (view, hasFocus) -> onEntranceFocusChanged(view, hasFocus));
  }

  /**
   * Gaining focus logs an edit event; losing focus logs a fill event if the entrance has text,
   * otherwise a remove event.
   */
  private void onEntranceFocusChanged(View v, boolean hasFocus) {
    if (hasFocus) {
      Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
    } else if (!entranceView.getContent().isEmpty()) {
      Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
    } else {
      Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
    }
  }

  /**
   * The listener is told first; the focus call is queued on entranceView and runs at least 750 ms
   * later, after the listener call has returned.
   */
  private void scheduleEntranceFocus() {
    if (listener != null) {
      listener.onEntranceEditRequested();
    }

    entranceView.postDelayed(this::focusEntranceView, 750);
  }

  /**
   * Puts the cursor after the last character, so an existing comment "Gate 3" is focused with the
   * cursor at position 6.
   */
  private void onCommentFocusChanged(View v, boolean hasFocus) {
    if (hasFocus && commentEdit.getText() != null) {
      commentEdit.setSelection(commentEdit.getText().length());
    }
  }

  /**
   * Posting defers the focus until the work currently running on the UI thread has finished.
   */
  public void focusEntranceLater() {
    entranceView.post(this::focusEntranceNow);
  }

  /**
   * The layout must be inflated before findViews, since the ids come from it, and findViews must
   * run before the setup steps that use the found views. The watcher and action listener are
   * created here but attached only in onAttachedToWindow.
   */
  private void init() {
    LayoutInflater.from(getContext())
        .inflate(R.layout.layout_menu_entrance, this, true);

    findViews();
    setupClearButton();
    setupInputFilters();
    setupFocusListeners();

    textWatcher = getWatcher();
    actionListener = getActionListener();
  }

    private void findViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentEdit = findViewById(R.id.order_comment);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        clearButton = findViewById(R.id.clear_comment);

        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        entranceView.setListener(this);
        entranceView.setNumericInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumericInput();
    }

  /**
   * setFilters replaces the whole array, so the existing filters are copied first and
   * CommentInputFilter is appended; one existing filter gives a new array of two.
   */
  private void setupInputFilters() {
    ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
    inputFilters.add(new CommentInputFilter());
    InputFilter[] newFilters = new InputFilter[inputFilters.size()];
    inputFilters.toArray(newFilters);
    commentEdit.setFilters(newFilters);
  }

  private void attachTextWatcher() {
    commentEdit.addTextChangedListener(textWatcher);
  }

  private void detachTextWatcher() {
    commentEdit.removeTextChangedListener(textWatcher);
  }

  private void attachEditorActionListener() {
    commentEdit.setOnEditorActionListener(actionListener);
  }

  private void removeEditorActionListener() {
    commentEdit.setOnEditorActionListener(null);
  }

  private void refreshEntranceView() {
    if (OrderManager.getInstance().isFeatureAvailable()) {
      entranceView.onContentReady();
    }
  }

  private void refreshApartmentView() {
    if (OrderManager.getInstance().isCardPayEnabled()) {
      apartmentView.onContentReady();
    }
  }

  /**
   * Setting null empties the field; if the watcher is attached, it then hides the clear button.
   */
  private void clearComment(View view) {
    commentEdit.setText(null);
  }

  private void setupClearButton() {
    clearButton.setOnClickListener(view -> clearComment(view));
  }

  private TextWatcher getWatcher() {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Typing the first character shows the clear button, and deleting the last one hides it
        // again.
        if (charSequence == null || charSequence.toString().isEmpty()) {
          clearButton.setVisibility(View.GONE);
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    };
  }

  /**
   * The clear button's visibility is set here as well, so it matches the comment even when the
   * watcher is not yet attached.
   */
  private void bindOrderComment() {
    AddressBeforeCreating firstAddress = OrderManager.getInstance().getDeparture();
    if (firstAddress != null) {
      commentEdit.setText(firstAddress.getComment());
      clearButton.setVisibility(TextUtils.isEmpty(firstAddress.getComment()) ? View.GONE : View.VISIBLE);
    } else {
      commentEdit.setText(null);
      clearButton.setVisibility(View.GONE);
    }
    commentLayout.setHint(R.string.order_comment_hint);
  }

  /**
   * The last call runs the comment field's DONE handling as if the key were pressed. When the
   * action listener is attached, that goes through onDoneButtonClick and can save the fields or
   * show the dialog.
   */
  private void applyEntranceActions() {
    entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
    apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
    commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }

  private TextView.OnEditorActionListener getActionListener() {
    return (textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent);
  }

  /**
   * Only DONE is handled; returning false leaves TextView's own handling of the action in place.
   */
  private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
    if (i == EditorInfo.IME_ACTION_DONE) {
      onDoneButtonClick();
    }
    return false;
  }

  /**
   * With the entrance required, empty and the view shown, this returns true without saving,
   * whether or not the dialog appears. Otherwise it saves and returns whether the view is
   * attached.
   */
  public boolean canProceed() {
    if (OrderManager.getInstance().isEntranceRequired()
        && TextUtils.isEmpty(entranceView.getContent())
        && isShown()) {
      if (listener != null && listener.shouldBlockForEmptyEntrance()) {
        showEmptyEntranceDialog();
        hideSoftKeyboard(entranceView);
      }
      return true;
    } else {
      onDoneAction();
    }

    // Once the fields are saved, the result depends only on whether the view is attached.
    return isAttachedToWindow();
  }

  // False when the entrance is required, empty and the listener requires it
  public boolean isEntranceRequirementMet() {
    boolean driverSet = OrderManager.getInstance().isEntranceRequired();
    boolean result = true;
    if (driverSet && TextUtils.isEmpty(entranceView.getContent())) {
      if (listener != null && listener.shouldBlockForEmptyEntrance()) {
        result = false;
      }
    }
    return result;
  }

  @Override
  public void onDoneAction() {
    // While the view is not shown, nothing is written to the address.
    if (isShown()) {
      AddressBeforeCreating firstAddress = OrderManager.getInstance().getDeparture();
      if (firstAddress != null) {
        // Each value is trimmed, so " 4 " becomes "4"; a null value stays null.
        String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
        String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
        String comment = this.commentEdit.getText() != null ? this.commentEdit.getText().toString().trim() : null;

        // The entrance is kept only when NumberUtils.toInt does not return -1 and the entrance
        // field is enabled. Otherwise it is cleared, so turning the feature off removes a stored
        // entrance.
        if (NumberUtils.toInt(entrance) != -1 && OrderManager.getInstance().isFeatureAvailable()) {
          firstAddress.setEntranceNumber(entrance);
        } else {
          firstAddress.setEntranceNumber(null);
        }

        if (NumberUtils.toInt(apartment) != -1 && OrderManager.getInstance().isCardPayEnabled()) {
          firstAddress.setApartmentNumber(apartment);
        } else {
          firstAddress.setApartmentNumber(null);
        }

        // Same condition that makes the comment visible in updateViewVisibility; when it is false,
        // the address keeps its old comment.
        if (OrderManager.getInstance().isFeatureAvailable() || OrderManager.getInstance().isCardPayEnabled()) {
          firstAddress.setComment(comment);
        }

        if (listener != null && canSendFinishViewEvent) {
          listener.onRefresh();
        }
      }
    }
  }

  @Override
  public void onAddressConfirmed() {

  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attachTextWatcher();
    attachEditorActionListener();
  }

  @Override
  protected void onDetachedFromWindow() {
    detachTextWatcher();
    removeEditorActionListener();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onContentReady() {
    // Fields are bound before visibility is applied, and applyEntranceActions runs last, because
    // its DONE call can save what was just bound.
    refreshEntranceView();
    refreshApartmentView();
    bindOrderComment();
    updateViewVisibility();
    applyEntranceActions();
  }

  @Override
  public void onEnterEntranceRequested() {
    // The Handler uses the calling thread's looper, so scheduleEntranceFocus runs in a later
    // message rather than inside this callback.
    Handler handler = new Handler();
    handler.post(this::scheduleEntranceFocus);
  }

  public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
    this.canSendFinishViewEvent = canSendFinishViewEvent;
  }

  /**
   * Clears only the entrance; the apartment and comment stay as they are.
   */
  @Override
  public void onSkipEntrance() {
    AddressBeforeCreating firstAddress = OrderManager.getInstance().getDeparture();
    if (firstAddress != null) {
      firstAddress.setEntranceNumber(null);
    }

    if (listener != null && canSendFinishViewEvent) {
      listener.onRefresh();
    }
  }

  /**
   * shouldBlockForEmptyEntrance decides whether an empty required entrance triggers the dialog,
   * onRefresh follows a save or skip, and onEntranceEditRequested precedes the delayed entrance
   * focus.
   */
  public interface EntranceListener {
    void onEntranceEditRequested();

    boolean shouldBlockForEmptyEntrance();

    void onRefresh();
  }

  /**
   * isFeatureAvailable controls the entrance field and isCardPayEnabled controls the apartment
   * field; the comment shows if either is true. For example, false and true hide the entrance and
   * show the apartment and comment.
   */
  private void updateViewVisibility() {
    boolean commentAndAddressVisible = OrderManager.getInstance().isFeatureAvailable();
    boolean apartmentVisible = OrderManager.getInstance().isCardPayEnabled();
    boolean isCommentVisible = commentAndAddressVisible || apartmentVisible;
    this.entranceView.setVisibility(commentAndAddressVisible ? VISIBLE : GONE);
    this.apartmentView.setVisibility(apartmentVisible ? VISIBLE : GONE);
    this.commentLayout.setVisibility(isCommentVisible ? VISIBLE: GONE);
  }

  /**
   * May be null; every use in this class checks for null first.
   */
  public void setListener(EntranceListener listener) {
    this.listener = listener;
  }
}
