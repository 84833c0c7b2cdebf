package app.di3;

import android.content.Context;

import settings.AppSettings;
import settings.SettingsPresenter;

import ru.zenrenix.taxophone.ui.settings.SettingsView;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AppSettings it was built with; built on a screen's
 * context, it hands the settings screen a new presenter and view.
 */
@Module
public class SettingsModule {
    private final AppSettings appSettings;

    public SettingsModule(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    @Provides
    AppSettings provideAppSettings() {
        return appSettings;
    }

    private Context context;

    public SettingsModule(Context context) {
        this(AppSettings.getInstance());
        this.context = context;
    }

    @Provides
    public SettingsPresenter providePresenter() {
        return new SettingsPresenter();
    }

    @Provides
    public SettingsView provideView() {
        return new SettingsView(context);
    }
}
