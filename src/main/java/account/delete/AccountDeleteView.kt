package account.delete

import android.view.View
import mvp.BackCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The account deletion form: a hint, the phone input with its helper text, the delete button. */
interface AccountDeleteView {
    fun setTopBar(topBarView: TopBarView, listener: BackCallback?)

    fun setPhoneHint(hint: String)

    /**
     * The input starts with the phone prefix; each change goes to onInput, the keyboard's done
     * action to onDone.
     */
    fun setupForm(phone: String, phonePrefix: String, error: String?, onInput: (String) -> Unit, onDone: () -> Unit)

    fun setDeleteButtonState(enabled: Boolean)

    fun setButtonClickHandler(onClick: () -> Unit)

    fun setHelperText(text: String?)

    fun getEditView(): View
}
