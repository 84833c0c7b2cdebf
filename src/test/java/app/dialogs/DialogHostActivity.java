package app.dialogs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/** Plain host, in the app's theme, for the views under test that open dialogs or screens. */
public class DialogHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
