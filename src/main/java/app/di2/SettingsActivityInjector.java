/*
 * Declares injection into the settings activity.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public interface SettingsActivityInjector {
  void inject(SettingsActivity activity);
}
