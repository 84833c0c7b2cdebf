package receipts;

import android.content.Context;

/**
 * A receipt model ReceiptInjectorFactory's injector fills; its one injected member is the context its module was built on.
 */
public class ReceiptModel {
    // Set by the dependency injector
    Context context;
}
