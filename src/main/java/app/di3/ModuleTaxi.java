package app.di3;

import app.imagecache.ImageCache;

import dagger.internal.Factory;

/**
 * Provide factory for ImageCacheModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleTaxi implements Factory<ImageCache> {
    private final ImageCacheModule module;

    private ModuleTaxi(ImageCacheModule module) {
        this.module = module;
    }

    @Override
    public ImageCache get() {
        return module.provideImageCache();
    }

    public static ModuleTaxi create(ImageCacheModule module) {
        return new ModuleTaxi(module);
    }
}
