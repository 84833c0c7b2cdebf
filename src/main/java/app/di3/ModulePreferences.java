package app.di3;

import app.address.AddressRepository;

import dagger.internal.Factory;

/**
 * Provide factory for AddressRepositoryModule: each get() asks the module again; the component caches the result.
 */
public final class ModulePreferences implements Factory<AddressRepository> {
    private final AddressRepositoryModule module;

    private ModulePreferences(AddressRepositoryModule module) {
        this.module = module;
    }

    @Override
    public AddressRepository get() {
        return module.provideAddressRepository();
    }

    public static ModulePreferences create(AddressRepositoryModule module) {
        return new ModulePreferences(module);
    }
}
