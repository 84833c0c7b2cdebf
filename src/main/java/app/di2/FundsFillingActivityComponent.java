/*
 * Builds the injector for the funds filling activity. The builder takes one required module, and
 * each inject call passes the results of that module's two factories to the activity through
 * FundsFillingFieldSetter.
 */
package app.di2;

import app.di3.FundsFillingModule;
import app.di3.FundsFillingPresenterFactory;
import app.di3.FundsFillingViewFactory;

import app.payment3.FundsFillingFieldSetter;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public final class FundsFillingActivityComponent {

  public static FundsFillingActivityComponentBuilder builder() {
    return new FundsFillingActivityComponentBuilder();
  }

  public static final class FundsFillingActivityComponentBuilder {
    private FundsFillingModule module;

    private FundsFillingActivityComponentBuilder() {
    }

    public FundsFillingActivityComponentBuilder setModule(FundsFillingModule module) {
      // Rejects a null module with a NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public FundsFillingActivityInjector build() {
      // Throws an IllegalStateException if setModule was skipped, so the injector always has its
      // module.
      Preconditions.checkBuilderRequirement(module, FundsFillingModule.class);
      return new FundsFillingActivityComponentImpl(module);
    }
  }

  private static final class FundsFillingActivityComponentImpl
      implements FundsFillingActivityInjector {
    private final FundsFillingModule module;

    private final FundsFillingActivityComponentImpl self = this;

    private FundsFillingActivityComponentImpl(FundsFillingModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * The presenter factory's result is passed to setView and the view factory's result to
     * setPaymentForm. Both are requested anew on each call.
     */
    private FundsFillingActivity injectFundsFillingActivity(FundsFillingActivity instance) {
      FundsFillingFieldSetter.setView(instance, FundsFillingPresenterFactory.create(module));
      FundsFillingFieldSetter.setPaymentForm(instance, FundsFillingViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(FundsFillingActivity activity) {
      injectFundsFillingActivity(activity);
    }
  }
}
