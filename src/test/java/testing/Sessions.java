package testing;

import com.google.gson.JsonObject;

import android.content.Context;

import api.ApiClient;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.TaxophoneApplication;

import server.Server;

/** Signs a phone in on the stand-in server as the app's user, and runs Rx work in the calling thread. */
public final class Sessions {
    private Sessions() {
    }

    public static String signIn(Server server, String phone) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("phone", phone);
        ApiClient.dataOf(ApiClient.getApi().requestSmsCode(request));
        request.addProperty("code", server.accounts.smsCode(phone));
        String token = ApiClient.dataOf(ApiClient.getApi().confirmSmsCode(request)).get("token").getAsString();
        TaxophoneApplication.instance().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        return token;
    }

    public static void rxInCallingThread() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    public static void rxReset() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }
}
