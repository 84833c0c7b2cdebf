package app.di3;

import app.imagecache.ImageCache;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one ImageCache it was built with.
 */
@Module
public class ImageCacheModule {
    private final ImageCache imageCache;

    public ImageCacheModule(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Provides
    ImageCache provideImageCache() {
        return imageCache;
    }
}
