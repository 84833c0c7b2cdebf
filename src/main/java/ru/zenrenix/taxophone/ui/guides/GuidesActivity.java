package ru.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * The guides: pages that show a new user how the app works. Their presenter is not in the build
 * yet: a plain screen with its title for now. Opened by the start screen, it goes on to the main
 * screen when it closes.
 */
public class GuidesActivity extends BaseActivity {
    private static final String EXTRA_FROM_START = "FROM_START";

    public static void start(Context context, boolean fromStart) {
        Intent intent = new Intent(context, GuidesActivity.class);
        intent.putExtra(EXTRA_FROM_START, fromStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPlainScreen(R.string.screen_guides);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_FROM_START, false)) {
            MainActivity.start2(this);
        }
        super.onBackPressed();
    }
}
