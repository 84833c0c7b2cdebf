/*
 * Static setters that write a screen and a presenter straight into an AuthActivity's fields, so
 * those fields can be filled from outside the activity.
 */
package auth2;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public final class AuthActivityInjector {

    public static void setScreen(AuthActivity obj, AuthScreen screen) {
        obj.screen = screen;
    }


    public static void setPresenter(AuthActivity obj, AuthPresenter presenter) {
        obj.presenter = presenter;
    }
}
