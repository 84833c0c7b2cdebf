/*
 * Inflates the settings layout into itself and lets a caller attach click listeners to its
 * language and drop rows; each setter looks the row up by id on every call and replaces any
 * earlier listener.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;

/**
 * The settings' items: the language, and dropping what the app saved.
 */
public class SettingsView extends LinearLayout {

    public SettingsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_settings_view, this, true);
    }

    public void setOnLanguageClick(OnClickListener listener) {
        findViewById(R.id.settings_language).setOnClickListener(listener);
    }

    public void setOnDropClick(OnClickListener listener) {
        findViewById(R.id.settings_drop).setOnClickListener(listener);
    }
}
