package app.chatlinks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

import server.Server;

import testing.Sessions;

/** The company's messenger links, as its settings give them, open in the messenger's app. */
@RunWith(RobolectricTestRunner.class)
public class ChatLinksTest {
    private Server server;
    private Function1<MessengerType, Unit> onClick;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        server.accounts.settings.addProperty("telegram_chat", "https://t.me/citytaxi");
        AppConfig.getInstance().loadServerConfig().blockingGet();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aTappedMessengerOpensTheCompanysChatInItsApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatLinksPresenter presenter = new ChatLinksPresenter(activity);
        presenter.attachView(new FeedbacksViewContract() {
            @Override
            public void showChatsLinks(Function1<? super MessengerType, Unit> click, ChatsLinks links) {
                assertEquals("https://t.me/citytaxi", links.getTelegramChat());
                onClick = (Function1<MessengerType, Unit>) click;
            }

            @Override
            public void showMessage(String message) {
            }
        });
        presenter.loadLinks();

        onClick.invoke(MessengerType.TELEGRAM);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", opened.getPackage());
        assertEquals("https://t.me/citytaxi", opened.getDataString());
    }
}
