package auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.TaxophoneApplication;

import server.Server;

import settings.AppSettings;

import subjects.AddressSubject;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class AuthPresenter2Test {
    private static final String PHONE = "+79001230000";
    private Server server;
    private final Map<String, Object[]> calls = new HashMap<>();
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private AuthScreen screen() {
        AddressSubject<String> phone = AddressSubject.create();
        return (AuthScreen) Proxy.newProxyInstance(AuthScreen.class.getClassLoader(), new Class[]{AuthScreen.class}, (p, m, args) -> {
            calls.put(m.getName(), args);
            if (m.getName().equals("getPhoneInput")) return phone;
            if (m.getReturnType() == boolean.class) return false;
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    @Test
    public void thePhoneAndTheSmsCodeSignIn() {
        AuthPresenter2 presenter = new AuthPresenter2(TaxophoneApplication.instance());
        presenter.setCallback(new AuthPresenter.Callback() {
            @Override public void onItemSelected(int resultCode) { results.add(resultCode); }
            @Override public void onCancel() { results.add(0); }
        });
        presenter.attachView(screen());
        presenter.onStart();

        ((Function1<String, ?>) calls.get("showFieldDialog")[2]).invoke(PHONE);
        ((Function1<String, ?>) calls.get("showCodeDialog")[3]).invoke("0000".equals(server.accounts.smsCode(PHONE)) ? "1111" : "0000");
        assertTrue(calls.containsKey("confirmCode"));
        ((Function1<String, ?>) calls.get("confirmCode")[3]).invoke(server.accounts.smsCode(PHONE));

        assertTrue(AppSettings.getInstance().isAuthorized());
        assertEquals(Activity.RESULT_OK, (int) results.get(0));
    }
}
