package app.di2;

import objects.InjectedObject;

/**
 * Fills the injectable members of the given InjectedObject.
 */
public interface ObjectInjector {

    void inject(InjectedObject object);

}
