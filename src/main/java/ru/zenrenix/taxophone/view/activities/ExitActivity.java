package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app: opened with CLEAR_TOP, it clears the screens above it and then closes itself.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
