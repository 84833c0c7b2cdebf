/*
 * Contract for injecting a DataModel; ModelInjectorFactory builds its implementation.
 */
package app.di2;

import models.DataModel;

public interface ModelInjectorInterface {

    void inject(DataModel model);

}
