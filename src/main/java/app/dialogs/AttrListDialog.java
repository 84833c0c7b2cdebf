/*
 * Lists the allowed values of one Requirement as tappable rows and reports the tapped value's
 * index to an OnItemPickListener. onCreateView resets the height counters and sets up the header
 * and cancel button. fillValues then picks fillNumbers for numeric lists or fillStrings for enum
 * lists, and both inflate one row per value and hand it to addRow. addRow inserts the row,
 * measures it once after layout and, when the fifth row has been laid out, fixes the height of the
 * list's parent. The requirement and listener must be set before the view is created.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.BaseDialogFragment;

import java.text.DecimalFormat;
import java.util.List;

import app.util.DisplayUtils;
import app.util.FractionFormatter;
import app.util.NumberFormatUtils;
import app.util.NumberUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class AttrListDialog extends BaseDialogFragment {

	// ---------------------------------------------------------------
	// + VARIABLES
	// ---------------------------------------------------------------

	private final DecimalFormat amountFormat;
	/**
	 * amountFormat prints whole numbers; numberFormat is the base for values that have a fraction.
	 */
	private final DecimalFormat numberFormat;
	private Requirement requirement;
	private OnItemPickListener listener;
	/**
	 * Running sum of laid-out row heights, applied only when the fifth row arrives; it is reset
	 * together with rowsAdded in onCreateView.
	 */
	private int contentHeight;
	private int rowsAdded;

	// ---------------------------------------------------------------
	// + CONSTRUCTORS
	// ---------------------------------------------------------------

	public AttrListDialog() {
		amountFormat = NumberFormatUtils.createIntegerFormat();
		numberFormat = NumberFormatUtils.createDecimalFormat();
	}

	// ---------------------------------------------------------------
	// ~ PRIVATE METHODS
	// ---------------------------------------------------------------

	private void addRow(View parent, final View row, final int index) {
		// Skipped values leave gaps in the data index, so the insert position is clamped to the
		// child count; for values [1.0, null, 2.0] the row for index 2 goes in at position 1.
		if (parent instanceof LinearLayout) {
			((LinearLayout) parent).addView(row, Math.min(index, ((LinearLayout) parent).getChildCount()));

			final ViewTreeObserver treeObserver = row.getViewTreeObserver();
			treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					ViewTreeObserver treeObserver = row.getViewTreeObserver();
					// Removing the listener on its first call counts each row once, however often
					// layout runs later.
					treeObserver.removeOnGlobalLayoutListener(this);

					rowsAdded++;

					// The list container height is fixed once the fifth row has been laid out
					if (rowsAdded < 5) {
						contentHeight = contentHeight + row.getHeight();
					} else if (rowsAdded == 5) {
						contentHeight = contentHeight + row.getHeight();
						// The compound assignment truncates the float margin, so 400 plus 16.5
						// gives 416.
						contentHeight += getResources().getDimension(R.dimen.medium_margin);

						// The total is applied to the list's parent; with fewer than five rows
						// this never runs and the parent keeps its layout height.
						View parent2 = (View) parent.getParent();
						ViewGroup.LayoutParams layoutParams = parent2.getLayoutParams();

						if (layoutParams != null) {
							layoutParams.height = contentHeight;
							parent2.setLayoutParams(layoutParams);
						}
					}
				}
			});

			// The click reports the index in the requirement's value list, not the child position,
			// so it still matches the data after null values were skipped.
			row.setOnClickListener(view -> onItemClick(index, view));
		}
	}

	private void dismissDialog() {
		Dialog dialog = getDialog();

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void fillNumbers(List<Double> numbers, View parent) {
		if (numbers == null || numbers.isEmpty()) {
			return;
		}

		for (int i = 0, count = numbers.size(); i < count; i++) {
			Double number = numbers.get(i);

			// Null entries get no row, which leaves later indexes ahead of the child count.
			if (number == null) {
				continue;
			}

			// intValue truncates toward zero, so 3.0 gives 3 with no fraction and is printed with
			// amountFormat, while 2.5 and -2.5 keep fractions of 0.5 and -0.5 and take the other
			// branch.
			int amountInt = number.intValue();
			double amountFrac = number - amountInt;

			if (amountFrac == 0) {
				View view = createItemView();

				// createItemView can return null, and null fails this instanceof check, so that
				// value quietly gets no row.
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					if (getContext() != null) textView.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
					textView.setText(amountFormat.format(amountInt));
					textView.setClickable(true);
					textView.setFocusable(true);
					addRow(parent, textView, i);
				}
			} else {
				View view = createItemView();

				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					if (getContext() != null) textView.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
					String inputNumber = String.valueOf(number);
					// The precision is derived from the fraction cast to float, and together with
					// the value's default string form it drives the FractionFormatter.
					int precision = NumberUtils.getFractionDigits((float) amountFrac);
					CharSequence formattedNumber = new FractionFormatter(numberFormat, precision).formatWithPrecision(inputNumber, number);
					textView.setText(formattedNumber);
					textView.setClickable(true);
					textView.setFocusable(true);
					addRow(parent, textView, i);
				}
			}
		}
	}

	private void fillStrings(List<String> strings, View parent) {
		if (strings == null || strings.isEmpty()) {
			return;
		}

		for (int i = 0, count = strings.size(); i < count; i++) {
			String value = strings.get(i);

			// Null or empty strings still get a row, shown as a dash placeholder, so that row
			// indexes keep matching the list.
			if (TextUtils.isEmpty(value)) {
				value = "\u2014";
			}

			View view = createItemView();

			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				if (getContext() != null) textView.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
				// Enum labels wrap to at most two lines, which also bounds the row heights summed
				// in addRow.
				textView.setMaxLines(2);
				textView.setText(value);
				textView.setClickable(true);
				textView.setFocusable(true);
				addRow(parent, textView, i);
			}
		}
	}

	private View createItemView() {
		// Inflates through the application context with no parent, so the row has no layout params
		// until addRow adds it.
		LayoutInflater inflater = (LayoutInflater) TaxophoneApplication.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			return inflater.inflate(R.layout.layout_list_attr_item_bordered, null);
		}

		return null;
	}

	private void setupHeader(View rootView) {
		Context context = getContext();

		// Without a requirement or a context, the header and cancel button keep their layout
		// defaults and the cancel button gets no click handler.
		if (requirement == null || context == null) {
			return;
		}

		TextView header = rootView.findViewById(R.id.header);
		header.setText(requirement.getName());
		header.setClickable(false);
		header.setFocusable(false);
		header.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
		header.setTypeface(null, Typeface.BOLD);
		header.setMaxLines(2);

		TextView cancelButton = rootView.findViewById(com.facebook.R.id.cancel_button);
		cancelButton.setText(R.string.app_cancel);
		cancelButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
		cancelButton.setTypeface(null, Typeface.BOLD);
		cancelButton.setOnClickListener(this::onCancelClick);
	}

	private void fillValues(View parent) {
		if (requirement == null) {
			return;
		}

		Requirement.Value value = requirement.getValue();

		if (value == null) {
			return;
		}

		Requirement.ValueType valueType = value.getValueType();

		// Only numeric and enum lists produce rows; any other value type leaves the list empty.
		if (valueType == Requirement.ValueType.NUM_LIST) {
			List<Double> values = value.getTypeNumListValues();

			if (values == null || values.isEmpty()) {
				return;
			}

			fillNumbers(values, parent);
		} else if (valueType == Requirement.ValueType.ENUM) {
			List<String> values = value.getTypeStrListValues();

			if (values == null || values.isEmpty()) {
				return;
			}

			fillStrings(values, parent);
		}
	}

	// ---------------------------------------------------------------
	// EVENT HANDLERS
	// ---------------------------------------------------------------

	private void onItemClick(int index, View v) {
		// With no listener set, a tap neither reports nor dismisses, so the dialog stays open.
		if (listener != null) {
			listener.onItemPicked(requirement, index);
			dismissDialog();
		}
	}

	private void onCancelClick(View view) {
		dismissDialog();
	}

	// ---------------------------------------------------------------
	// + OVERRIDDEN METHODS
	// ---------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The counters reset on every view creation so that a recreated view measures its rows
		// from zero.
		contentHeight = 0;
		rowsAdded = 0;
		final Dialog dialog = getDialog();

		if (dialog == null) {
			return null;
		}

		Window window = dialog.getWindow();

		if (window == null) {
			return null;
		}

		// The no-title feature is requested before any content is set, as the platform requires,
		// and the transparent background lets the layout's own background show.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(0));
		View dialogView = inflater.inflate(R.layout.layout_attr_list_dialog, container, false);
		// Minimum width is 75% of the screen width, which is 810 pixels on a 1080-pixel screen.
		dialogView.setMinimumWidth((int) (DisplayUtils.getScreenWidth() * 0.75));
		setupHeader(dialogView);
		fillValues(dialogView.findViewById(R.id.list));
		return dialogView;
	}

	// ---------------------------------------------------------------
	// + PUBLIC METHODS
	// ---------------------------------------------------------------

	public void setListener(OnItemPickListener listener) {
		this.listener = listener;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	// ---------------------------------------------------------------
	// + INNER CLASSES
	// ---------------------------------------------------------------

	public interface OnItemPickListener {
		void onItemPicked(Requirement requirement, int item);
	}
}
