/*
 * Sets the presenter and view of a FamilyActivity by assigning its fields directly, so each call
 * replaces any earlier value.
 */
package app.family;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public final class FamilyActivityInjector {
    public static void injectPresenter(FamilyActivity articleActivity, FamilyPresenter familyPresenter) {
        articleActivity.familyPresenter = familyPresenter;
    }

    public static void injectView(FamilyActivity articleActivity, FamilyView2 familyView) {
        articleActivity.familyView = familyView;
    }
}
