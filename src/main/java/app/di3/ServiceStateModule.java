package app.di3;

import app.service.ServiceState;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one ServiceState it was built with.
 */
@Module
public class ServiceStateModule {
    private final ServiceState serviceState;

    public ServiceStateModule(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    @Provides
    ServiceState provideServiceState() {
        return serviceState;
    }
}
