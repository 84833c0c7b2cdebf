package app.di3;

import app.address.AddressRepository;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AddressRepository it was built with.
 */
@Module
public class AddressRepositoryModule {
    private final AddressRepository addressRepository;

    public AddressRepositoryModule(AddressRepository addressRepository) {
        this.addressRepository = addressRepository;
    }

    @Provides
    AddressRepository provideAddressRepository() {
        return addressRepository;
    }
}
