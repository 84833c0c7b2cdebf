package app.di2;

import app.chatlinks.ChatLinksPresenter;
import app.dralato.OrdersHistoryPresenter;
import app.imagepicker.ImagePickerPresenter;

/**
 * The application component: one inject method per target, each filling the target's members with
 * the app's singletons. AppComponents implements it once all its targets compile; until then
 * SingletonComponent does.
 */
public interface AppComponent {

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter target);

    void injectChatLinksPresenter(ChatLinksPresenter target);

    void injectImagePickerPresenter(ImagePickerPresenter target);
}
