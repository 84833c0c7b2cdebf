/*
 * Contract through which an AddCardActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

public interface AddCardActivityInjector {

    void inject(AddCardActivity activity);

}
