/*
 * Declares injection into the language selection activity.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public interface SelectLangActivityInjector {
  void inject(SelectLangActivity activity);
}
