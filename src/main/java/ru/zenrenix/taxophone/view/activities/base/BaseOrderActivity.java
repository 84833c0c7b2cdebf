/*
 * Shared logic for order screens. It works out cost figures from the preliminary info held by
 * OrderManager and picks the default tab. It builds shortcut intents that reopen the app through
 * InitialActivity, can restart the app process, and contacts the current Vtm's registration
 * contact by e-mail or phone.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import preferences.AppPreferences;

import auth.AuthStorage;

import ij.TabType;

import vtm.VtmGroupProvider;

import app.util.IntentUtils;
import app.util.PhoneUtils;

import app.zones.VtmInfo;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.order.OrderManager;

public class BaseOrderActivity extends FavoriteShortcutActivity {
    /**
     * Cost that getCostDifference compares with the current preliminary cost; it stays 0 until
     * assigned.
     */
    protected double referenceCost;

    /**
     * False when there is no current Vtm; otherwise AuthStorage.isEmail decides on the stored
     * registration contact.
     */
    private boolean isEmailContactValid() {
        VtmGroupProvider vtmGroupProvider = VtmGroupProvider.getInstance();
        VtmInfo vAppInfo = vtmGroupProvider.getCurrentVtm();

        if (vAppInfo != null) {
            String registrationContact = AuthStorage.getInstance().getRegistrationContact(vAppInfo);
            return AuthStorage.getInstance().isEmail(registrationContact);
        }
        return false;
    }

    @Override
    protected Intent buildFavoriteIntent(long id) {
        // Shortcut launches enter through InitialActivity with the favorite id in FAVORITE_ID;
        // NEW_TASK is needed because a shortcut starts from outside any existing task.
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", id);

        return intent;
    }

    protected double getOrderCost() {
        // 0 is returned when no preliminary info has been calculated yet, so a missing estimate
        // reads as a zero cost.
        double orderCost = 0;
        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        if (orderPreliminaryInfo != null) {
            orderCost = orderPreliminaryInfo.getCost();
        }

        return orderCost;
    }

    protected TabType getDefaultTab() {
        AppPreferences appPreferences = AppPreferences.getInstance();

        // BUNDLES is chosen only when at least one bundle is stored and bundles are enabled; for
        // example, a count of 2 with bundles disabled gives ORDERS.
        return appPreferences.getBundlesCount() > 0 && isBundlesEnabled() ? TabType.BUNDLES : TabType.ORDERS;
    }

    @Override
    protected void restartApp() {
        // Returns quietly if the package manager or launch intent is missing. Otherwise it starts
        // the launcher activity in a fresh, cleared task and exits the process, which discards all
        // in-memory state.
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return;
        }

        Intent startActivity = pm.getLaunchIntentForPackage(getPackageName());
        if (startActivity == null) {
            return;
        }

        Intent intent = Intent.makeRestartActivityTask(startActivity.getComponent());
        startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    protected double getCostDifference() {
        // The result is absolute, so direction is lost: with a reference of 500, a cost of 450 and
        // a cost of 550 both give 50.
        return Math.abs(getOrderCost() - referenceCost);
    }

    public interface Callback {
        void execute();
    }

    protected void restartAppWithDeparture(String departureAddress) {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent startActivity = pm.getLaunchIntentForPackage(getPackageName());
            if (startActivity != null) {
                Intent intent = Intent.makeRestartActivityTask(startActivity.getComponent());
                // Same restart as restartApp, plus the departure address under DEPARTURE_STRING; a
                // null or empty address adds no extra.
                if (!TextUtils.isEmpty(departureAddress)) {
                    intent.putExtra("DEPARTURE_STRING", departureAddress);
                }
                startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    protected void onNeutral() {
        VtmGroupProvider vtmGroupProvider = VtmGroupProvider.getInstance();
        VtmInfo vAppInfo = vtmGroupProvider.getCurrentVtm();
        // E-mail is preferred; a valid address opens a mailto: URI.
        if (isEmailContactValid()) {

            String registrationContact = AuthStorage.getInstance().getRegistrationContact(vAppInfo);
            String uriString = String.format("mailto:%s", registrationContact);
            IntentUtils.openUri(this, uriString);

        } else {
            // Falls back to a phone contact when no e-mail is configured
            String registrationContact = AuthStorage.getInstance().getRegistrationPhone(vAppInfo);

            // Dials only when a registration phone is stored; otherwise the call does nothing.
            if (registrationContact != null) {
                PhoneUtils.dial(this, registrationContact);
            }
        }
    }
}
