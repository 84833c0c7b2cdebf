package ru.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import addresses.FavoriteAddressView;
import addresses.FavoritePresenter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The user's favorite addresses. Its own views are not in the build yet: a plain screen with its title for now.
 */
public class FavoriteActivity extends BaseActivity {
    public FavoritePresenter presenter;
    public FavoriteAddressView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_favorite);
    }
}
