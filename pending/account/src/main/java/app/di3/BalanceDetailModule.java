package app.di3;

import androidx.fragment.app.FragmentActivity;

import app.balancedetail.presenter.BalanceDetailPresenter;
import app.balancedetail.presenter.BalanceDetailView;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailScreenView;

/**
 * Hands the balance screen a new presenter and a new view, both made on the screen's activity.
 */
@Module
public class BalanceDetailModule {
    private final FragmentActivity activity;

    public BalanceDetailModule(FragmentActivity activity) {
        this.activity = activity;
    }

    @Provides
    public BalanceDetailPresenter providePresenter() {
        return new BalanceDetailPresenter(activity);
    }

    @Provides
    public BalanceDetailView provideView() {
        return new BalanceDetailScreenView(activity);
    }
}
