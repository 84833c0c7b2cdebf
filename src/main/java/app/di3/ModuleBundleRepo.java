package app.di3;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import dagger.internal.Factory;

/**
 * Provide factory for SavedAddressesModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleBundleRepo implements Factory<SavedAddressesProvider> {
    private final SavedAddressesModule module;

    private ModuleBundleRepo(SavedAddressesModule module) {
        this.module = module;
    }

    @Override
    public SavedAddressesProvider get() {
        return module.provideSavedAddressesProvider();
    }

    public static ModuleBundleRepo create(SavedAddressesModule module) {
        return new ModuleBundleRepo(module);
    }
}
