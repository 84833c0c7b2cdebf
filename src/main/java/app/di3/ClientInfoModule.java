package app.di3;

import clientinfo.ClientInfoProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one ClientInfoProvider it was built with.
 */
@Module
public class ClientInfoModule {
    private final ClientInfoProvider clientInfoProvider;

    public ClientInfoModule(ClientInfoProvider clientInfoProvider) {
        this.clientInfoProvider = clientInfoProvider;
    }

    @Provides
    ClientInfoProvider provideClientInfoProvider() {
        return clientInfoProvider;
    }
}
