package app.di3;

import android.content.Context;

import app.payment3.FundsFillingView2;
import app.payment3.PaymentFormView;
import app.payment3.TopUpPresenter;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingView;

/**
 * Hands the top-up screen a new presenter and a new payment form, both made on the screen's context.
 */
@Module
public class FundsFillingModule {
    private final Context context;

    public FundsFillingModule(Context context) {
        this.context = context;
    }

    @Provides
    public FundsFillingView2 providePresenter() {
        return new TopUpPresenter(context);
    }

    @Provides
    public PaymentFormView provideView() {
        return new FundsFillingView(context);
    }
}
