/*
 * The provide method returns the constructor's argument unchanged on every call, so every consumer
 * bound through this module receives the very object the caller passed in.
 */
package app.di3;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one SavedAddressesProvider it was built with.
 */
@Module
public class SavedAddressesModule {
    private final SavedAddressesProvider savedAddressesProvider;

    public SavedAddressesModule(SavedAddressesProvider savedAddressesProvider) {
        this.savedAddressesProvider = savedAddressesProvider;
    }

    @Provides
    SavedAddressesProvider provideSavedAddressesProvider() {
        return savedAddressesProvider;
    }
}
