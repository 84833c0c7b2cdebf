package ru.zenrenix.taxophone.view.activities;
// TEMPORARY starter (chain branch only): replaced by the real FinishOrderActivity.java
public class FinishOrderActivity extends BaseActivity {
    public static void startFinishOrder(android.content.Context context) { }
}
