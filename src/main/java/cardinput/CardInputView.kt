/*
 * Builds a card entry form that inflates its layout into itself and wires four fields: number,
 * holder, expiry date and CVV. Number and date are formatted by a PhoneMask built from an
 * underscore slot pattern, while holder and CVV report raw text through TextWatchers. Every change
 * goes to the optional listener, which each callback reads when it fires, so it can be set or
 * replaced at any time. Each field's remove icon clears its field, focuses it and opens the
 * keyboard. setFieldsEnabled locks or unlocks all inputs and icons together, and the IME Done
 * action on CVV ends entry.
 */
package cardinput

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import mask.SlotListFactory
import mask.SlotListener

import parsing.UnderscoreDigitSlotsParser

import watcher.PhoneMask
import watcher.PhoneMaskImpl

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class CardInputView(context: Context) : BaseOverScrollView(context) {
    /**
     * Read at the moment of each event, so any edits made while it is null are not reported.
     */
    var listener: Listener? = null

    /**
     * The layout must be inflated before the setup calls, since each of them looks up its views by
     * id.
     */
    init {
        LayoutInflater.from(context)
                .inflate(R.layout.add_card_app_type_view, this, true)
        setupCardNumber()
        setupHolder()
        setupDate()
        setupCvv()
        bindRemoveButtons()
    }

    /**
     * The four handlers differ only in ids. For holder and CVV, setText(null) also triggers that
     * field's TextWatcher, so the listener receives an empty string.
     */
    private fun bindRemoveButtons() {
        findViewById<ImageView>(R.id.card_number_remove).setOnClickListener {
            findViewById<TextInputEditText>(R.id.card_number_edit).setText(null)
            findViewById<TextInputEditText>(R.id.card_number_edit).requestFocus()
            showSoftKeyboard(findViewById<TextInputEditText>(R.id.card_number_edit))
        }
        findViewById<ImageView>(R.id.card_holder_remove).setOnClickListener {
            findViewById<TextInputEditText>(R.id.card_holder_edit).setText(null)
            findViewById<TextInputEditText>(R.id.card_holder_edit).requestFocus()
            showSoftKeyboard(findViewById<TextInputEditText>(R.id.card_holder_edit))
        }
        findViewById<ImageView>(R.id.card_date_remove).setOnClickListener {
            findViewById<TextInputEditText>(R.id.card_date_edit).setText(null)
            findViewById<TextInputEditText>(R.id.card_date_edit).requestFocus()
            showSoftKeyboard(findViewById<TextInputEditText>(R.id.card_date_edit))
        }
        findViewById<ImageView>(R.id.card_cvv_remove).setOnClickListener {
            findViewById<TextInputEditText>(R.id.card_cvv_edit).setText(null)
            findViewById<TextInputEditText>(R.id.card_cvv_edit).requestFocus()
            showSoftKeyboard(findViewById<TextInputEditText>(R.id.card_cvv_edit))
        }
    }


    private fun setupCardNumber() {
        val view: TextInputLayout = findViewById(R.id.card_number_layout)
        view.hint = context.getText(R.string.add_card_number_hint)

        val parser = UnderscoreDigitSlotsParser()
        // The pattern has sixteen underscores in four groups of four, separated by hyphens.
        val slots = parser.parseSlots("____-____-____-____")
        val formatter: PhoneMask = PhoneMaskImpl(SlotListFactory.create(slots))
        formatter.attachTo(findViewById<TextInputEditText>(R.id.card_number_edit))
        // Forwards the mask's formatted text, as passed to onTextFormatted, rather than the
        // field's raw input.
        formatter.setSlotListener(object : SlotListener {
            override fun onTextFormatted(formatter: PhoneMask, newFormattedText: String) {
                listener?.onNumberChanged(newFormattedText)
            }

            override fun acceptChange(oldValue: String, newValue: String): Boolean {
                return false
            }
        })
    }

    private fun setupCvv() {
        val view: TextInputLayout = findViewById(R.id.card_cvv_layout)
        view.hint = context.getText(R.string.add_card_cvv_hint)

        // CVV has no mask, so onTextChanged passes the whole current text on every edit, including
        // deletions.
        findViewById<TextInputEditText>(R.id.card_cvv_edit)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable) {}

                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                        listener?.onCvvChanged(charSequence.toString())
                    }

                })
        // Only IME_ACTION_DONE is consumed. The listener is told first, then focus is dropped and
        // the keyboard hidden. Any other action returns false so the default handling still runs.
        findViewById<TextInputEditText>(R.id.card_cvv_edit).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener?.onDone()
                findViewById<TextInputEditText>(R.id.card_cvv_edit).clearFocus()
                hideSoftKeyboard(findViewById<TextInputEditText>(R.id.card_cvv_edit))
                true
            } else {
                false
            }
        })
    }

    private fun setupDate() {
        val view: TextInputLayout = findViewById(R.id.card_date_layout)
        view.hint = context.getText(R.string.add_card_date_hint)

        val parser = UnderscoreDigitSlotsParser()
        // The pattern is two groups of two underscores joined by a slash.
        val slots = parser.parseSlots("__/__")
        val formatter: PhoneMask = PhoneMaskImpl(SlotListFactory.create(slots))
        formatter.attachTo(findViewById<TextInputEditText>(R.id.card_date_edit))
        // Mirrors the card number setup, sending formatted text to onDateChanged.
        formatter.setSlotListener(object : SlotListener {
            override fun onTextFormatted(formatter: PhoneMask, newFormattedText: String) {
                listener?.onDateChanged(newFormattedText)
            }

            override fun acceptChange(oldValue: String, newValue: String): Boolean {
                return false
            }
        })
    }

    private fun setupHolder() {
        val view: TextInputLayout = findViewById(R.id.card_holder_layout)
        view.hint = context.getText(R.string.fragment_add_card_owner_hint)
        // Holder is free text with no mask, and its current value is reported on each change.
        findViewById<TextInputEditText>(R.id.card_holder_edit)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable) {}

                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                        listener?.onHolderChanged(charSequence.toString())
                    }
                })
    }

    /**
     * Each remove icon gets both isClickable and isEnabled, so its clear handler cannot run while
     * the form is locked. Watchers stay attached, so text set in code is still reported.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        findViewById<TextInputEditText>(R.id.card_number_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_holder_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_date_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_cvv_edit).isEnabled = enabled

        findViewById<ImageView>(R.id.card_number_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_number_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_holder_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_holder_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_date_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_date_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_cvv_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_cvv_remove).isEnabled = enabled
    }

    /**
     * Nothing is needed here because all fields are configured in init.
     */
    override fun onContentReady() {}

    /**
     * Callbacks fire on every edit, so implementations receive intermediate and possibly
     * incomplete values. onHolderChanged's argument is the holder text despite its parameter name.
     */
    interface Listener {
        fun onNumberChanged(number: String)
        fun onHolderChanged(number: String)
        fun onDateChanged(date: String)
        fun onCvvChanged(cvv: String)
        fun onDone()
    }
}
