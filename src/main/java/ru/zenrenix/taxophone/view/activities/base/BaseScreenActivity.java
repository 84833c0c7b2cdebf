package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.android.material.snackbar.Snackbar;

import app.dialogs.MessageDialog;
import app.dialogs.NetworkErrorDialog2;
import app.dialogs.UnauthorizedDialog;
import app.zones.CityZone;
import app.zones.VtmInfo;
import location.CityDetector;
import location.LocationProvider;
import logging.ErrorReporter;
import permissions.PermissionRequester;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import vtm.VtmGroupProvider;

/**
 * The base of every screen: on top of the side menu, permission and message helpers below it, it
 * keeps the screen's subscriptions, asks for the permissions the app needs, finds the user's
 * location and the city zone it lies in, and shows the start errors.
 */
public abstract class BaseScreenActivity extends PermissionActivity {
    /**
     * The screen's running subscriptions; they end when the screen finishes.
     */
    protected final s8.a_2 compositeDisposable = new s8.a_2();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Snackbar permissionsRequest;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location currentLocation;

    /**
     * Runs the action on the main thread after the current work, e.g. a navigation that must not
     * happen inside the callback that decided on it.
     */
    protected void runDeferred(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * Ends the screen's subscriptions before it finishes, so none delivers to a closing screen.
     */
    protected void prepareFinish() {
        compositeDisposable.f();
    }

    // ===========================================================
    // Permissions
    // ===========================================================

    /**
     * The app works only with the user's location, precise or approximate.
     */
    protected boolean hasRequiredPermissions() {
        return hasLocationPermission();
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks Android for the required permissions. Granted: onAccessGranted. Refused: a lasting
     * message whose button calls handleNoAccess, so asking again always waits for the user.
     */
    protected void requestRequiredPermissions() {
        dismissPermissionsRequest();
        compositeDisposable.a(requestLocationPermission()
                .v(permission -> onPermissionsAnswered(), ErrorReporter.getInstance()::report));
    }

    private void onPermissionsAnswered() {
        if (hasRequiredPermissions()) {
            onAccessGranted();
        } else {
            permissionsRequest = Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.activity_permissions_required, getString(R.string.app_name)),
                    Snackbar.LENGTH_INDEFINITE);
            permissionsRequest.setAction(R.string.activity_permissions_allow, v -> handleNoAccess());
            permissionsRequest.show();
        }
    }

    /**
     * Hides the message asking for the permissions, if it is up.
     */
    protected void dismissPermissionsRequest() {
        if (permissionsRequest != null) {
            permissionsRequest.dismiss();
            permissionsRequest = null;
        }
    }

    protected void handleNoAccess() {
        // to be overridden
    }

    protected void onAccessGranted() {
        // to be overridden
    }

    /**
     * Asks for the required permissions as one step of a loading chain.
     */
    protected PermissionRequester getPermissionRequester() {
        return new PermissionRequester(this);
    }

    // ===========================================================
    // Location
    // ===========================================================

    /**
     * The location services are on.
     */
    protected boolean isGpsEnabled() {
        return AppPreferences.getInstance().isLocationEnabled();
    }

    /**
     * Asks the location services for the user's position; each fix is kept and handed to the
     * callback. With repeat false the updates stop after the first fix. Without the location
     * permission nothing is asked.
     */
    @SuppressLint("MissingPermission")
    protected void requestCurrentLocation(Consumer<Location> callback, boolean repeat) {
        LocationManager manager = getLocationManager();
        if (manager == null || !hasLocationPermission()) {
            return;
        }
        stopLocationUpdates();
        locationListener = location -> {
            currentLocation = location;
            if (!repeat) {
                stopLocationUpdates();
            }
            callback.accept(location);
        };
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (locationListener != null) {
            getLocationManager().removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        return locationManager;
    }

    protected boolean hasCurrentLocation() {
        return getCurrentLocation() != null;
    }

    /**
     * The fix asked for here, or else the device's last one.
     */
    private Location getCurrentLocation() {
        return currentLocation != null ? currentLocation : LocationProvider.getInstance().getLastLocation();
    }

    /**
     * The first city zone of the known companies whose circle holds the current location, or null.
     */
    protected CityZone findCityByLocation() {
        Location location = getCurrentLocation();
        return location != null
                ? CityDetector.getInstance().findCity(location.getLatitude(), location.getLongitude(), false) : null;
    }

    /**
     * The company the zone at the current location belongs to on its own, or null.
     */
    protected VtmInfo findVtmByLocation() {
        CityZone zone = findCityByLocation();
        return zone != null ? zone.getVtmInfo() : null;
    }

    protected boolean isAutoCityDetectionEnabled() {
        return getResources().getBoolean(R.bool.auto_city_detection);
    }

    protected boolean canSelectCity() {
        return VtmGroupProvider.getInstance().hasCityChoice();
    }

    protected boolean hasSeveralVtms() {
        return VtmGroupProvider.getInstance().hasVtmChoice();
    }

    /**
     * A build made for one company names it, and the user never picks one.
     */
    protected boolean isVtmPreset() {
        return !TextUtils.isEmpty(getString(R.string.preset_vtm_key));
    }

    protected void openVtmSelection() {
        SelectVtmActivity.start(this);
        finish();
    }

    // ===========================================================
    // Start errors
    // ===========================================================

    /**
     * The build names no server: nothing can work, and OK closes the screen.
     */
    protected void showServerAddressError() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.server_address_missing_error));
        dialog.setNeutralText(getString(R.string.app_ok));
        dialog.setNeutralListener(this::finish);
        dialog.setCancelable(false);
        dialog.showWithActivity(getSupportFragmentManager(), "SERVER_ADDRESS_ERROR_DIALOG_TAG", this);
    }

    protected void showNoAccessDialog() {
        new UnauthorizedDialog().showWithActivity(getSupportFragmentManager(), "NO_ACCESS_DIALOG_TAG", this);
    }

    /**
     * The server failed the request; trying again goes to the listener.
     */
    protected void showErrorDialog(NetworkErrorDialog2.NetworkErrorListener listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.error_dialog_service_temporarily_unavailable_msg));
        dialog.setNeutralText(getString(R.string.dialog_network_error_try_again));
        dialog.setNeutralListener(listener::onTryAgainPressed);
        dialog.setCancelable(false);
        dialog.showWithActivity(getSupportFragmentManager(), "ERROR_DIALOG_TAG", this);
    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        dismissPermissionsRequest();
        mainHandler.removeCallbacksAndMessages(null);
        compositeDisposable.e();
        super.onDestroy();
    }
}
