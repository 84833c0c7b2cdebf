package ru.zenrenix.taxophone.ui.current_orders;
// TEMPORARY starter (chain branch only): replaced by the real CurrentOrdersActivity.kt
public class CurrentOrdersActivity extends ru.zenrenix.taxophone.view.activities.BaseActivity {
    public static void launch(android.content.Context context, ij.TabType displayType) { }
}
