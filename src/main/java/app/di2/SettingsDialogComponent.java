/*
 * Builds the injector for the settings dialog. The builder takes one required module, and each
 * inject call gets an HTTP client builder from that module and hands it to the dialog's members
 * injector.
 */
package app.di2;

import app.di3.HttpClientBuilderFactory;
import app.di3.SettingsDialogModule;

import dagger.internal.Preconditions;

import settings.SettingsDialog;
import settings.SettingsDialogMembersInjector;

public final class SettingsDialogComponent {

  public static SettingsDialogComponentBuilder builder() {
    return new SettingsDialogComponentBuilder();
  }

  public static final class SettingsDialogComponentBuilder {
    private SettingsDialogModule module;

    private SettingsDialogComponentBuilder() {
    }

    public SettingsDialogComponentBuilder setModule(SettingsDialogModule module) {
      // A null module throws a NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public DetailInjector build() {
      // Throws an IllegalStateException when setModule was skipped; the result is typed as
      // DetailInjector.
      Preconditions.checkBuilderRequirement(module, SettingsDialogModule.class);
      return new SettingsDialogComponentImpl(module);
    }
  }

  private static final class SettingsDialogComponentImpl
      implements DetailInjector {
    private final SettingsDialogModule module;

    private final SettingsDialogComponentImpl self = this;

    private SettingsDialogComponentImpl(SettingsDialogModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * Only one dependency is injected, and the factory is asked for it again on every call.
     */
    private SettingsDialog injectSettingsDialog(SettingsDialog instance) {
      SettingsDialogMembersInjector.inject(instance, HttpClientBuilderFactory.create(module));
      return instance;
    }

    @Override
    public void inject(SettingsDialog dialog) {
      injectSettingsDialog(dialog);
    }
  }
}
