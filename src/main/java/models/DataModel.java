package models;

import android.content.Context;

/**
 * A model ModelInjectorFactory's injector fills; its one injected member is the context its module was built on.
 */
public class DataModel {
    // Set by the dependency injector
    Context context;
}
