/*
 * Contract for injecting an AllaLinApiProvider; ObjectInjectorFactory builds the implementation.
 */
package app.di2;

import allalin.AllaLinApiProvider;

public interface ObjectInjector {

    void inject(AllaLinApiProvider object);

}
