/*
 * Declares one injection entry point per consumer type: presenters, panels, adapters, views and an
 * API client. A single implementing component can supply each of them through a uniquely named
 * method. Every method takes an already constructed object as its only argument and returns
 * nothing, so callers must create the instance first and then pass it in. Most method names echo
 * the parameter type, with the exceptions noted below.
 */
package app.di2;

import app.about.AboutPresenter;
import api.ApiClient;
import addresses.FavoriteAddressesPresenter;
import app.family.FamilyMembersPresenter;
import app.news.NewsAdapter;
import app.news.NewsPresenter;
import app.imagepicker.ImagePickerPresenter;
import app.payment3.TopUpPresenter;
import app.chatlinks.ChatLinksPresenter;
import app.tariffs.TariffsPresenter;
import account.delete.AccountDeletePresenter;
import app.dralato.OrdersHistoryPresenter;
import app.balancedetail.presenter.BalanceDetailPresenter;
import renvilor.RenviLorPresenter;
import content.ContentPanel;
import currentorders.CurrentOrdersPresenter;
import extras.ExtrasPanel;
import app.guides.GuidesPresenter;
import info.InfoPanel;
import options.OptionsPanel;
import privacypolicy.PrivacyPolicyPresenter2;
import profile.ProfilePresenter;
import selectlang.SelectLangPresenter;
import settings.SettingsPresenter;
import sharing.SharingPresenter2;
import status.StatusPanel;
import auth2.AuthPresenter2;
import ui.AddCardPresenter;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;
import ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2;
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

public interface ViewsInjector {

    void injectGuidesPresenter(GuidesPresenter view);

    void injectBalanceDetailAdapter(BalanceDetailAdapter adapter);

    void injectRenviLorPresenter(RenviLorPresenter view);

    void injectAboutPresenter(AboutPresenter view);

    void injectAccountDeletePresenter(AccountDeletePresenter view);

    /**
     * Takes the orders_history FinishOrderChoiceAdapter. injectAdapterChoiceView takes a different
     * class with the same simple name from view.adapters, so the two methods are not
     * interchangeable.
     */
    void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter adapter);

    /**
     * The parameter is named view although its type is ApiClient.
     */
    void injectApiClient(ApiClient view);

    void injectSharingPresenter(SharingPresenter2 view);

    void injectTariffsPresenter(TariffsPresenter view);

    void injectProfilePresenter(ProfilePresenter view);

    void injectExtrasPanel(ExtrasPanel view);

    void injectCurrentOrdersPresenter(CurrentOrdersPresenter view);

    /**
     * The fully qualified name keeps this view.adapters class apart from the imported
     * orders_history FinishOrderChoiceAdapter.
     */
    void injectAdapterChoiceView(ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter view);

    void injectNewsAdapter(NewsAdapter view);

    void injectSelectLangPresenter(SelectLangPresenter view);

    void injectContentPanel(ContentPanel view);

    /**
     * The method name says list adapter, but the parameter type is RequirementsAdapter.
     */
    void injectListAdapter(RequirementsAdapter adapter);

    void injectFavoriteAddressesPresenter(FavoriteAddressesPresenter view);

    void injectAddCardPresenter(AddCardPresenter view);

    void injectChatLinksPresenter(ChatLinksPresenter view);

    void injectSettingsPresenter(SettingsPresenter view);

    void injectImagePickerPresenter(ImagePickerPresenter view);

    void injectBalanceDetailPresenter(BalanceDetailPresenter view);

    void injectInfoPanel(InfoPanel view);

    void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter2 view);

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter view);

    /**
     * The bundles_history view types are injected separately from RenviLorPresenter.
     */
    void injectSpecialTransportBundleInfoView(SpecialTransportBundleInfoView2 view);

    void injectNewsPresenter(NewsPresenter view);

    void injectAuthPresenter(AuthPresenter2 view);

    void injectOptionsPanel(OptionsPanel view);

    void injectMenuSpecTransportAttrsListView(MenuSpecTransportAttrsListView2 view);

    void injectFamilyMembersPresenter(FamilyMembersPresenter view);

    void injectTopUpPresenter(TopUpPresenter view);

    void injectStatusPanel(StatusPanel view);

}
