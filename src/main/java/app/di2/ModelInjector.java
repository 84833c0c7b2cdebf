/*
 * Contract for injecting a ReceiptModel; ReceiptInjectorFactory builds its implementation.
 */
package app.di2;

import receipts.ReceiptModel;

public interface ModelInjector {

    void inject(ReceiptModel model);

}
