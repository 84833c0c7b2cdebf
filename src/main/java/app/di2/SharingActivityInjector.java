/*
 * Declares injection into the sharing activity.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingActivityInjector {
  void inject(SharingActivity activity);
}
