package app.di3;

import network.DataProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one DataProvider it was built with.
 */
@Module
public class DataModule {
    private final DataProvider dataProvider;

    public DataModule(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Provides
    DataProvider provideDataProvider() {
        return dataProvider;
    }
}
