// Shrunk name of androidx.fragment.app.FragmentStatePagerAdapter.
package androidx.fragment.app;

public abstract class v_2 extends FragmentStatePagerAdapter {
    public v_2(FragmentManager fm) {
        super(fm);
    }

    public v_2(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }
}
