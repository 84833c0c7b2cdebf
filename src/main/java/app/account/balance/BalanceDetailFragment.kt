/*
 * Shows the details of one account. The account passed to the constructor or to create goes into
 * the fragment's arguments and is read back from there whenever it is used. After the layout is
 * inflated, onViewCreated finds the item view, and only then does bindItem fill in the title,
 * subtitle, icon and formatted amount, because bindItem needs the lateinit view.
 */
package app.account.balance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.fragment.BaseFragment
import app.payment.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import ru.zenrenix.taxophone.utils.BitmapUtils

/**
 * Страница с информацией об одном счете.
 */
class BalanceDetailFragment() : BaseFragment() {

    // The account goes in the arguments, which the system keeps when it recreates the fragment
    constructor(account: AccountModel) : this() {
        arguments = Bundle().apply { putSerializable(ARG_ACCOUNT, account) }
    }

    /**
     * The account is not cached. Each access reads it again from the arguments. requireArguments
     * throws if the fragment was built with the no-argument constructor and no arguments were set
     * afterwards.
     */
    private val account get() = requireArguments().getSerializable(ARG_ACCOUNT) as AccountModel

    /**
     * This is assigned in onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException, so bindItem must not run earlier.
     */
    private lateinit var itemView: AccountItemView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    companion object Factory {
        private const val ARG_ACCOUNT = "account"

        /**
         * This is the same as calling the one-argument constructor, so the account also ends up in
         * the arguments.
         */
        fun create(account: AccountModel) = BalanceDetailFragment(account)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Находим айтем
        itemView = view.findViewById(R.id.item)
        // This must come after the findViewById above, because bindItem reads itemView.
        bindItem()
    }

    private fun bindItem() {
        // Устанавливаем название счета
        itemView.titleTextView.text = getItemTitle(account.type)

        // Устанавливаем подзаголовок
        itemView.subtitleTextView.text = account.subtitle

        // Устанавливаем лого счета
        when (account.type) {
            AccountModel.Type.BUSINESS -> itemView.iconImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_acc_business)
            )

            AccountModel.Type.PERSONAL -> itemView.iconImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_acc_personal)
            )

            AccountModel.Type.BONUS -> itemView.iconImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_bonus)
            )

            AccountModel.Type.FAMILY -> itemView.iconImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_acc_family)
            )
        }

        // Устанавливаем значение счета
        val format = PaymentManager.getInstance().currencyFormat
        // The currency format string from PaymentManager is applied to the amount with the default
        // locale.
        val textValue = String.format(format, account.amount)
        // When the value is hidden, the text is cleared to null. The formatted string is still
        // built but not shown.
        itemView.valueTextView.text = if (account.isValueShown) textValue else null
    }

    /**
     * Возвращает строку с названием счета.
     *
     * @param type Тип счета
     *
     * @return Строка с названием счета из ресурсов
     */
    private fun getItemTitle(type: AccountModel.Type): String {
        // Each of the four account types maps to its own string resource. requireContext throws if
        // the fragment is not attached when this runs.
        return when (type) {
            AccountModel.Type.BUSINESS -> requireContext().getString(R.string.activity_balance_item_client_type_entity)
            AccountModel.Type.PERSONAL -> requireContext().getString(R.string.activity_balance_item_client_type_individual)
            AccountModel.Type.BONUS -> requireContext().getString(R.string.balance_detail_bonus_item)
            AccountModel.Type.FAMILY -> requireContext().getString(R.string.nav_item_favorites_family_msg)
        }
    }
}
