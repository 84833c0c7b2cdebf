package app.di2;

import app.family.FamilyMembersPresenter;
import account.delete.AccountDeletePresenter;
import app.balancedetail.presenter.BalanceDetailPresenter;
import app.about.AboutPresenter;
import app.chatlinks.ChatLinksPresenter;
import app.dralato.OrdersHistoryPresenter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import profile.ProfilePresenter;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import app.guides.GuidesPresenter;
import app.imagepicker.ImagePickerPresenter;
import app.news.NewsAdapter;
import app.tariffs.TariffsPresenter;

/**
 * The application component: one inject method per target, each filling the target's members with
 * the app's singletons. AppComponents implements it once all its targets compile; until then
 * SingletonComponent does.
 */
public interface AppComponent {

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter target);

    void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter target);

    void injectProfilePresenter(ProfilePresenter target);

    void injectAccountDeletePresenter(AccountDeletePresenter target);

    void injectBalanceDetailAdapter(BalanceDetailAdapter view);

    void injectBalanceDetailPresenter(BalanceDetailPresenter target);

    void injectSpecialTransportBundleInfoView(ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2 view);

    void injectFamilyMembersPresenter(FamilyMembersPresenter target);

    void injectTariffsPresenter(TariffsPresenter target);

    void injectChatLinksPresenter(ChatLinksPresenter target);

    void injectAboutPresenter(AboutPresenter target);

    void injectGuidesPresenter(GuidesPresenter target);

    void injectImagePickerPresenter(ImagePickerPresenter target);

    void injectNewsAdapter(NewsAdapter view);

    void injectFavoriteAddressesPresenter(addresses.FavoriteAddressesPresenter target);

    void injectRequirementsAdapter(ru.zenrenix.taxophone.view.adapters.RequirementsAdapter view);

    void injectOrdersHistoryFinishOrderChoiceAdapter(
            ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter target);

    void injectNewsPresenter(app.news.NewsPresenter target);

    void injectMenuSpecTransportAttrsListView(
            ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2 view);

    void injectTopUpPresenter(app.payment3.TopUpPresenter target);

    void injectAddCardPresenter(ui.AddCardPresenter target);

    void injectRenviLorPresenter(renvilor.RenviLorPresenter target);
}
