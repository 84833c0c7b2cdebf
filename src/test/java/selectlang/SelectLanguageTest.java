package selectlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.DialogHostActivity;

import dialogs.LanguageDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import language.AddressItem;

import mvp.BackCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefs.Preferences;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SelectLanguageTest implements SelectLangViewContract, SelectLangPresenter.Callback {
    private Server server;
    private final SelectLangPresenter presenter = new SelectLangPresenter();
    private final List<String> calls = new ArrayList<>();
    private List<AddressItem> languages;
    private Function1<? super Integer, Unit> select;

    @Override
    public void showLanguages(List<AddressItem> languages, Function1<? super Integer, Unit> selectListener) {
        this.languages = languages;
        this.select = selectListener;
    }

    @Override
    public void initTopBar(TopBarView topBarView, BackCallback backCallback) {
    }

    @Override
    public void showConfirmDialog() {
        calls.add("confirm?");
    }

    @Override
    public void onLanguageChanged() {
        calls.add("changed");
    }

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+7 900 333-44-55");
        presenter.attachView(this);
        presenter.setCallback(this);
        presenter.start();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private void pick(String code, AddressItem.AddressType type) {
        select.invoke(languages.indexOf(new AddressItem(code, type)));
    }

    @Test
    public void aPickedLanguageIsStoredOnceConfirmed() {
        assertEquals(AddressItem.AddressType.SYSTEM, languages.get(0).getType());
        pick("de", AddressItem.AddressType.USUAL);
        assertEquals(List.of("confirm?"), calls);
        assertNull(Preferences.getString("SelectedLanguageCode"));

        presenter.confirmLanguageChange();

        assertEquals("de", Preferences.getString("SelectedLanguageCode"));
        assertEquals(List.of("confirm?", "changed"), calls);
    }

    @Test
    public void aCancelledPickChangesNothing() {
        pick("fr", AddressItem.AddressType.USUAL);
        presenter.cancelLanguageChange();
        assertNull(Preferences.getString("SelectedLanguageCode"));
        assertEquals(List.of("confirm?"), calls);
    }

    @Test
    public void theCurrentLanguageNeedsNoConfirmation() {
        pick(languages.get(0).getLanguageCode(), AddressItem.AddressType.SYSTEM);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void theDialogReportsTheAnswer() {
        DialogHostActivity host = Robolectric.setupActivity(DialogHostActivity.class);
        LanguageDialog dialog = new LanguageDialog();
        dialog.setListener(new LanguageDialog.Listener() {
            @Override
            public void onConfirm() {
                calls.add("yes");
            }

            @Override
            public void onCancel() {
                calls.add("no");
            }
        });
        dialog.show(host.getSupportFragmentManager(), "SELECT_LANGUAGE_DIALOG");
        host.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("yes"), calls);
    }
}
