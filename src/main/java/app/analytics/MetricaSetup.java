/*
 * Activates AppMetrica when the app has an API key and switches Settings on so AnalyticsEvents
 * starts sending; putSetting adds a shared parameter sent with later events.
 */
package app.analytics;

import android.app.Application;

import com.yandex.metrica.ValidationException;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import app.metrica.Settings;

import logging.ErrorReporter;

public class MetricaSetup
{
    public static void activateMetrica()
    {
        try {
            // Runs before the key check, so Settings is initialized even when the key is empty and
            // analytics stays off.
            Settings.getInstance().init();

            String metricaApiKey = TaxophoneApplication.instance().getString(R.string.yandex_metrika_api_key);

            if (!metricaApiKey.isEmpty()) {
                YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(metricaApiKey)
                        .withLocationTracking(false)
                        .withLogs()
                        .build();

                YandexMetrica.activate(TaxophoneApplication.instance(), config);
                YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.instance());

                // Set only after activation; if ValidationException is thrown first, enabled is
                // left unchanged and the error goes to ErrorReporter.
                Settings.getInstance().setEnabled(true);
            }
        } catch (ValidationException e) {
            ErrorReporter.getInstance().reportError(e);
        }
    }

    public static void putSetting(String type, String value)
    {
        Settings.getInstance().putParam(type, value);
    }
}
