package selectlang;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import language.AddressItem;

import mvp.BackCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The language list; the select listener gets the position of the chosen language.
 */
public interface SelectLangViewContract {
    void showLanguages(List<AddressItem> languages, Function1<? super Integer, Unit> selectListener);

    void initTopBar(TopBarView topBarView, BackCallback backCallback);
}
