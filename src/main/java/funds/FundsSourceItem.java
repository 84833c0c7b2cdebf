package funds;

import android.content.Context;

/**
 * A source of funds that FundsSourceInjector (ScreenInjectorFactory) fills; nothing reads it yet.
 */
public class FundsSourceItem {
    // Set by the dependency injector (ScreenInjectorFactory)
    public Context context;
}
