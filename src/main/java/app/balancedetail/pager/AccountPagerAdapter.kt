package app.balancedetail.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.v_2
import app.account.balance.BalanceDetailFragment
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import java.util.ArrayList

/**
 * Адаптер ViewPager для отображения пейджера с даными лицевоквых счетов
 */
// Behavior 1: only the current fragment is resumed
class AccountPagerAdapter(fm: FragmentManager) : v_2(fm, 1) {

    private var items = ArrayList<AccountModel>()

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up in
     * getCount and getItem.
     */
    fun setItems(items: ArrayList<AccountModel>) {
        this.items = items
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Fragment {
        // A new fragment is built for each position; a position outside items throws
        // IndexOutOfBoundsException.
        return BalanceDetailFragment.Factory.create(items[position])
    }
}
