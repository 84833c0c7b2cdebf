package app.di3;

import android.content.Context;

import account.delete.AccountDeleteContract;
import account.delete.AccountDeletePresenter;
import account.delete.AccountDeleteView;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteFormView;

/**
 * Hands the account deletion screen a new presenter and a new view, both made on the screen's
 * context.
 */
@Module
public class AccountDeleteModule {
    private final Context context;

    public AccountDeleteModule(Context context) {
        this.context = context;
    }

    @Provides
    public AccountDeleteContract.Presenter providePresenter() {
        return new AccountDeletePresenter(context);
    }

    @Provides
    public AccountDeleteView provideView() {
        return new AccountDeleteFormView(context);
    }
}
