/*
 * Single-method contract that injects into a SettingsDialog passed as detail.
 */
package app.di2;

import settings.SettingsDialog;

public interface DetailInjector {

    void inject(SettingsDialog detail);

}
