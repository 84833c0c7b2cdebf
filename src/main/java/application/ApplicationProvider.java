package application;

import app.payment.PaymentManager;
import android.content.Context;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.storage.OrderApi;
import java.util.List;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.zones.VtmInfo;

import clientinfo.ClientInfoProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import config.AppConfig;

import p8.f_2;
import p8.o_2;

import p9.a_2;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * App-wide state of the running app: the session it talks to the servers with, the device and
 * the version, and the resets that bring it back to a fresh start.
 */
public class ApplicationProvider {
    private static final ApplicationProvider instance = new ApplicationProvider();

    private volatile a_2<Boolean> ready = a_2.j0();

    public static ApplicationProvider getInstance() {
        return instance;
    }

    /**
     * The app has one session token, the one sign-in gave; every server and the payment gate take
     * it. Null when signed out.
     */
    public String getApplicationToken() {
        return AppSettings.getInstance().getAuthToken();
    }

    public String getAccessToken() {
        return getApplicationToken();
    }

    public String getApiToken() {
        return getApplicationToken();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(TaxophoneApplication.instance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The installed version's name, e.g. "4.2.1", or null when the package manager has none.
     */
    public String getVersionName() {
        Context context = TaxophoneApplication.instance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The company the start sequence settled on becomes the one the app works with, and the app is
     * ready to go on to its screens once the user's orders and bundles in it are loaded (the start
     * opens a running one). In a new process no order is current yet, and the loader keeps the server's
     * orders only while one is: the first order the device follows is made current first. A new
     * user may have none yet: the company is picked after signing in.
     */
    public void setCurrentVtm(VtmInfo vtm) {
        VtmGroupProvider.getInstance().setCurrentVtm(vtm);
        List<Long> followed = OrderApi.getOrderIds();
        if (OrderManager.getInstance().getCurrentOrder() == null && !followed.isEmpty()) {
            OrderManager.getInstance().selectOrder(followed.get(0));
        }
        // The company's tariffs load in the background; the order form shows them as they come
        CrewTypeManager.getInstance().setNeedsUpdate(true);
        CrewTypeManager.getInstance().update();
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        final a_2<Boolean> startReady = ready;
        OrderManager.getInstance().loadOrders().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onErrorComplete()
                // Then the special-transport bundles, with bundles on for the client: the start routes on them too
                .andThen(client != null && client.isBundlesEnabled() ? preferences.AppPreferences.getInstance().loadBundles().ignoreElement().onErrorComplete() : io.reactivex.Completable.complete())
                // The order form lists the company's requirements when it is built
                .andThen(requirements.RequirementsManager.getInstance().loadRequirements().ignoreElement().onErrorComplete())
                .subscribe(() -> startReady.c(true));
    }

    /**
     * Gives true once the start sequence has settled on its company; a later subscriber gets it at
     * once.
     */
    public o_2<Boolean> observeReady() {
        return ready;
    }

    /**
     * Loads the app's settings and companies from the server, as the start sequence does.
     */
    public o_2<Boolean> loadSettings() {
        return AppConfig.getInstance().loadServerConfig().G();
    }

    /**
     * The device's anonymous sign-in, which the app's own sign-in comes on top of: true once the
     * device has its user, signing it in first when needed (off the main thread).
     */
    public f_2<Boolean> observeAuthState() {
        return f_2.O(() -> {
            FirebaseAuth auth = AppSettings.getInstance().getFirebaseAuth();
            if (auth.getCurrentUser() == null) {
                Tasks.await(auth.signInAnonymously());
            }
            return auth.getCurrentUser() != null;
        });
    }

    /**
     * Loads the signed-in user's accounts at start; true once they are in.
     */
    public o_2<Boolean> loadEmployeeStatus() {
        return ClientInfoProvider.getInstance().loadClients().r(clients -> true).G();
    }

    /**
     * The start goes on with an account that may order; a blocked one fails with BlacklistedError.
     */
    public o_2<Boolean> loadEmployeeAccount() {
        ClientInfo current = ClientInfoProvider.getInstance().getCurrentClient();
        return current != null && current.isBlocked() ? o_2.y(new AuthErrors.BlacklistedError()) : o_2.O(true);
    }

    /**
     * Back to before the start sequence, e.g. to start again for another company: observeReady
     * waits for the next company.
     */
    public void reset() {
        ready = a_2.j0();
    }

    public void resetState() {
        reset();
    }

    /**
     * Logout: the session goes, so the next start asks for sign-in where the company requires it.
     */
    public void clearSession() {
        AppSettings.getInstance().clearSession();
    }

    /**
     * The settings are loaded and the start settled on a company.
     */
    public boolean isDataReady() {
        return AppConfig.getInstance().isLoaded() && AppConfig.getInstance().hasCurrentVtm();
    }

    /**
     * The company takes some way of paying.
     */
    public boolean isPaymentsAvailable() {
        return !PaymentManager.getInstance().isNoPaymentMode();
    }

    /**
     * Each time the start goes on to its next step (it settled on a company).
     */
    public io.reactivex.Observable<Boolean> getNextStepChanges() {
        return ready;
    }

    private final io.reactivex.subjects.BehaviorSubject<Boolean> specialMode = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * The order screens' switches between taxi and special transport.
     */
    public io.reactivex.Observable<Boolean> getSpecialModeChanges() {
        return specialMode;
    }

    public void setSpecialMode(boolean active) {
        specialMode.onNext(active);
    }

    /**
     * The finished order is let go: the next start does not look for it again.
     */
    public void resetOrderState() {
        OrderManager.getInstance().removeCurrentOrderId();
    }

    /** After deleting the account: what the start loaded goes, as after a logout. */
    public void clearCaches() {
        reset();
    }
}
