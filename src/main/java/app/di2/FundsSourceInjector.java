/*
 * Declares injection of dependencies into one funds source item.
 */
package app.di2;

import funds.FundsSourceItem;

public interface FundsSourceInjector {
  void inject(FundsSourceItem fundsSource);
}
