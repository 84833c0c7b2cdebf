/*
 * One void inject method per target class, each taking an object that already exists and filling
 * its dependency fields. Targets may call these on themselves. AboutPresenter's and
 * BalanceDetailPresenter's constructors call injectAboutPresenter and injectBalanceDetailPresenter
 * on the component they get from TaxophoneApplication, so those objects are ready once
 * construction returns.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;
import ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import app.news.NewsAdapter;
import app.news.NewsPresenter;
import app.about.AboutPresenter;
import account.delete.AccountDeletePresenter;
import ui.AddCardPresenter;
import auth2.AuthPresenter2;
import app.balancedetail.presenter.BalanceDetailPresenter;
import renvilor.RenviLorPresenter;
import currentorders.CurrentOrdersPresenter;
import app.family.FamilyMembersPresenter;
import addresses.FavoriteAddressesPresenter;
import profile.ProfilePresenter;
import app.chatlinks.ChatLinksPresenter;
import app.payment3.TopUpPresenter;
import app.imagepicker.ImagePickerPresenter;
import app.guides.GuidesPresenter;
import app.dralato.OrdersHistoryPresenter;
import privacypolicy.PrivacyPolicyPresenter2;
import sharing.SharingPresenter2;
import app.tariffs.TariffsPresenter;
import selectlang.SelectLangPresenter;
import app.orderpresenter.OrderDetailsPresenter;
import api.ApiClient;
import app.api2.ApiClientSecond;
import app.yandexconsumer.YandexConsumer;
import app.geoconsumer.GeoserviceConsumer;
import app.pushconsumer.PushConsumer;
import app.doublegisconsumer.AllaLinConsumer;

/**
 * The application component: one inject method per target, each filling the target's members with
 * the component's singletons. AppComponents.builder() builds it.
 */
public interface AppComponent {

    void injectGuidesPresenter(GuidesPresenter target);

    /**
     * The adapter's fields reachable from outside are set by BalanceDetailAdapterInjector: the
     * address repository, error reporter, payment manager and context.
     */
    void injectBalanceDetailAdapter(BalanceDetailAdapter view);

    void injectRenviLorPresenter(RenviLorPresenter target);

    /**
     * Called from AboutPresenter's constructor. AboutPresenterInjector holds a setter for each of
     * the presenter's six provider fields.
     */
    void injectAboutPresenter(AboutPresenter target);

    void injectAccountDeletePresenter(AccountDeletePresenter target);

    /**
     * This is the orders_history FinishOrderChoiceAdapter, whose context
     * OrdersHistoryContextBinder writes. It is a different class from the one
     * injectFinishOrderChoiceAdapter takes.
     */
    void injectOrdersHistoryFinishOrderChoiceAdapter(ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter view);

    /**
     * ApiClientInjector is what writes ApiClient's paymentGate field.
     */
    void injectApiClient(ApiClient target);

    void injectSharingPresenter(SharingPresenter2 target);

    void injectTariffsPresenter(TariffsPresenter target);

    void injectProfilePresenter(ProfilePresenter target);

    /**
     * ApiClientSecondInjector writes the two TaxophoneApiService fields this target holds.
     */
    void injectApiClientSecond(ApiClientSecond target);

    /**
     * CurrentOrdersPresenterInjector has a setter for each of the presenter's ten dependency
     * fields.
     */
    void injectCurrentOrdersPresenter(CurrentOrdersPresenter target);

    /**
     * Takes the FinishOrderChoiceAdapter from the view adapters package, not the orders_history
     * one.
     */
    void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter view);

    void injectNewsAdapter(NewsAdapter view);

    void injectSelectLangPresenter(SelectLangPresenter target);

    void injectYandexConsumer(YandexConsumer view);

    void injectRequirementsAdapter(RequirementsAdapter view);

    void injectFavoriteAddressesPresenter(FavoriteAddressesPresenter target);

    void injectAddCardPresenter(AddCardPresenter target);

    /**
     * ChatLinksPresenterInjector's three setters reach this presenter's company group, auth
     * storage and analytics fields.
     */
    void injectChatLinksPresenter(ChatLinksPresenter target);

    void injectOrderDetailsPresenter(OrderDetailsPresenter target);

    void injectImagePickerPresenter(ImagePickerPresenter target);

    /**
     * Called from BalanceDetailPresenter's constructor. The five providers
     * BalanceDetailPresenterInjector writes must be set before load or selectAccount runs.
     */
    void injectBalanceDetailPresenter(BalanceDetailPresenter target);

    void injectGeoserviceConsumer(GeoserviceConsumer view);

    void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter2 target);

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter target);

    void injectSpecialTransportBundleInfoView(SpecialTransportBundleInfoView2 view);

    void injectNewsPresenter(NewsPresenter target);

    void injectAuthPresenter(AuthPresenter2 target);

    void injectAllaLinConsumer(AllaLinConsumer view);

    void injectMenuSpecTransportAttrsListView(MenuSpecTransportAttrsListView2 view);

    void injectFamilyMembersPresenter(FamilyMembersPresenter target);

    void injectTopUpPresenter(TopUpPresenter target);

    void injectPushConsumer(PushConsumer view);
}
