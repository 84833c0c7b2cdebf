package ru.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {
    private final Locale systemLocale = Locale.getDefault();
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+7 900 333-44-55");
    }

    @After
    public void stop() {
        Locale.setDefault(systemLocale);
        Sessions.rxReset();
        server.stop();
    }

    private static String title(SelectLangActivity activity) {
        return ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString();
    }

    @Test
    public void aConfirmedLanguageIsTheOneTheScreenShows() {
        ActivityController<SelectLangActivity> controller = Robolectric.buildActivity(SelectLangActivity.class).setup();
        assertEquals("Language", title(controller.get()));

        RecyclerView list = controller.get().findViewById(R.id.languages_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals("Deutsch")) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sprache", title(controller.get()));
    }
}
