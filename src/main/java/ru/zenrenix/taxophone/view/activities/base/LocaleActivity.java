/*
 * Keeps the activity in step with the selection held by AddressRepository. The base context is
 * replaced with its stored details before creation, and the selected name is recorded in onCreate.
 * onResume recreates the activity when that name has changed since.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Bundle;

import app.address.AddressRepository;

class LocaleActivity extends ReferralLinkActivity {
    private String locale;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AddressRepository.getInstance().getStoredDetails(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locale = AddressRepository.getInstance().getSelectedAddressName(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreate the screen if the language changed while it was in the background
        if (locale != null && !locale.equals(AddressRepository.getInstance().getSelectedAddressName(this))) {
            recreate();
        }
    }
}
