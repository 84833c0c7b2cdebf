package app.di2;

import app.about.AboutPresenter;
import app.chatlinks.ChatLinksPresenter;
import app.dralato.OrdersHistoryPresenter;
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

    void injectTariffsPresenter(TariffsPresenter target);

    void injectChatLinksPresenter(ChatLinksPresenter target);

    void injectAboutPresenter(AboutPresenter target);

    void injectGuidesPresenter(GuidesPresenter target);

    void injectImagePickerPresenter(ImagePickerPresenter target);

    void injectNewsAdapter(NewsAdapter view);
}
