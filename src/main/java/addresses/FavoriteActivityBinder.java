/*
 * Static setters that write a presenter and a view straight into a FavoriteActivity's fields, so
 * both are injected from outside the activity.
 */
package addresses;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public final class FavoriteActivityBinder {

  public static void setPresenter(FavoriteActivity fragment, FavoritePresenter field) {
    fragment.presenter = field;
  }

  public static void setView(FavoriteActivity fragment, FavoriteAddressView field) {
    fragment.view = field;
  }
}
