package app.di3;

import push.PushHelper;

import dagger.internal.Factory;

/**
 * Provide factory for PushHelperModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleAddress implements Factory<PushHelper> {
    private final PushHelperModule module;

    private ModuleAddress(PushHelperModule module) {
        this.module = module;
    }

    @Override
    public PushHelper get() {
        return module.providePushHelper();
    }

    public static ModuleAddress create(PushHelperModule module) {
        return new ModuleAddress(module);
    }
}
