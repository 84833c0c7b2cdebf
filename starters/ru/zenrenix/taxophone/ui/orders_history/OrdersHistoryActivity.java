package ru.zenrenix.taxophone.ui.orders_history;
// TEMPORARY starter (chain branch only): replaced by the real OrdersHistoryActivity.kt
public class OrdersHistoryActivity extends ru.zenrenix.taxophone.view.activities.BaseActivity {
    public interface FinishCallback extends ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity.Callback { void execute(); }
    public static void start(android.content.Context context, boolean startMode, FinishCallback finishCallback) { }
}
