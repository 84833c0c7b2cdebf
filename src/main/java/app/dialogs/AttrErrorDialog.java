/*
 * Shows an error dialog with a title, a scrollable message and two buttons, and reports clicks to
 * an AttrErrorListener. Callers set the text, the flags and the listener before the view is
 * created, because onCreateView reads them once: bindViews finds the views, populate fills them,
 * and then the two click handlers are attached. Any word in the message that begins with "https"
 * becomes a tappable link. The inherited active flag is raised in onResume and cleared when either
 * button dismisses the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.DisplayUtils;
import app.util.HtmlUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AttrErrorDialog extends CancelableDialog {

	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private AttrErrorListener listener;
	private String text;
	/**
	 * Controls the visibility of negativeButton, not positiveButton; see populate.
	 */
	private boolean showPositive;
	/**
	 * Chooses between the two labels that populate gives negativeButton.
	 */
	private boolean selectCompany;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setShowPositive(boolean showPositive) {
		this.showPositive = showPositive;
	}

	public void setListener(AttrErrorListener listener) {
		this.listener = listener;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSelectCompany(boolean selectCompany) {
		this.selectCompany = selectCompany;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attr_error, container, true);

		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Order matters here: populate and both bind methods dereference the view fields that
		// bindViews assigns, so running them first would throw.
		bindViews(view);
		populate();
		bindPositive();
		bindNegative();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getDialog() != null) {
			Window window = getDialog().getWindow();

			if (window != null) {
				final WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
				attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				getDialog().getWindow().setAttributes(attrs);
				// active becomes true only when there is a window to size, so a dialog without a
				// window never reports itself active.
				active = true;
			}
		}
	}

	// ===========================================================
	// EVENTS
	// ===========================================================

	private void onPositiveClick(View view) {
		if (listener != null) {
			listener.onPositive();
		}

		// The listener runs before dismissal; active is cleared here as well as by the inherited
		// onDismiss.
		if (getDialog() != null) {
			getDialog().dismiss();
			active = false;
		}
	}

	private void onNegativeClick(View view) {
		if (listener != null) {
			listener.onNegative();
		}

		if (getDialog() != null) {
			getDialog().dismiss();
			active = false;
		}
	}

	// ===========================================================
	// METHODS
	// ===========================================================

	private void bindViews(View view) {
		if (view != null) {
			titleView = view.findViewById(R.id.dialog_title);
			messageView = view.findViewById(R.id.dialog_message);
			// Scrolling lets text taller than the cap set by applyMaxHeight be read; buildMessage
			// swaps this for link movement whenever there is text to scan.
			messageView.setMovementMethod(new ScrollingMovementMethod());
			applyMaxHeight();

			if (getContext() != null) {
				int linkHighlightColor = ContextCompat.getColor(getContext(), R.color.hyperlink_highlight_color);
				messageView.setHighlightColor(linkHighlightColor);
			}

			positiveButton = view.findViewById(R.id.dialog_button_0);
			negativeButton = view.findViewById(R.id.dialog_button_1);
		}
	}

	private void applyMaxHeight() {
		// Caps the message at 65% of the screen height, so a 2000-pixel screen gives a maximum of
		// 1300.
		int maxHeight = (int) (DisplayUtils.getScreenHeight() * 0.65f);
		messageView.setMaxHeight(maxHeight);
	}

	private void populate() {
		titleView.setText(R.string.dialog_alert_title);
		messageView.setText(buildMessage());
		positiveButton.setText(R.string.app_cancel);
		// showPositive governs this button, which is labelled with the select-company text or the
		// error text depending on selectCompany, while the button labelled as cancel stays
		// visible.
		negativeButton.setText(selectCompany ? R.string.activity_taxi_company_select_button : R.string.attr_dialog_error_positive_btn);
		negativeButton.setVisibility(showPositive ? View.VISIBLE : View.GONE);
	}

	private void bindPositive() {
		positiveButton.setOnClickListener(this::onPositiveClick);
	}

	private void bindNegative() {
		negativeButton.setOnClickListener(this::onNegativeClick);
	}

	private CharSequence buildMessage() {
		// Null or empty text falls back to a fixed string resource, with no link spans and the
		// scrolling movement method left in place.
		if (text == null || text.isEmpty()) {
			return getString(R.string.available_crews_status_create_order_error_message);
		}

		SpannableString spannableString = new SpannableString(text);

		// searchFrom moves past each word so a repeated word maps to its next occurrence rather
		// than its first; for "a https x" the words start at 0, 2 and 8, and the link span covers
		// 2 to 7.
		int searchFrom = 0;
		// Consecutive whitespace yields empty tokens; indexOf finds an empty string at searchFrom
		// itself, so these leave the position unchanged and never start with "https".
		for (final String word : text.split("\\s")) {
			int wordStart = text.indexOf(word, searchFrom);
			searchFrom = wordStart + word.length();
			if (word.startsWith("https")) {
				ClickableSpan clickableSpan = new ClickableSpan() {

					private void showNoBrowserMessage() {
						if (listener != null) {
							listener.onMessage(R.string.activity_taxi_company_no_browser);
						}
					}

					@Override
					public void onClick(View widget) {

						// The word itself is opened as the link; the callback forwards the
						// no-browser string id to the listener when one is set.
						HtmlUtils.openLink(TaxophoneApplication.instance(), word, this::showNoBrowserMessage);
					}

					@Override
					public void updateDrawState(TextPaint tp) {
						// Once the fragment has lost its context the span skips even the default
						// link styling.
						if (getContext() == null) {
							return;
						}

						super.updateDrawState(tp);
						tp.setColor(ContextCompat.getColor(getContext(), R.color.hyperlink_color));
					}
				};

				int startIndex = wordStart;
				int endIndex = startIndex + word.length();

				spannableString.setSpan(clickableSpan,
						startIndex,
						endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Link movement lets taps reach the spans, and it replaces the scrolling method set in
		// bindViews.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		messageView.setText(spannableString, TextView.BufferType.SPANNABLE);

		// The same spannable is returned, and populate sets it on messageView again.
		return spannableString;
	}


	// ===========================================================
	// INNER AND ANONYMOUS CLASSES
	// ===========================================================

	public interface AttrErrorListener {

		void onMessage(int msgId);

		void onPositive();

		void onNegative();
	}
}
