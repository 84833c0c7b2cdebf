/*
 * Screen measurement helpers. They convert dp to pixels with the system display density, read
 * screen width and height from the default display, read the status bar height from the platform
 * dimension resource, and combine height and density into a low-resolution check. Window-manager
 * lookups go through the application instance and yield 0 when no manager is returned.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Методы для работы с экраном.
 */
public class DisplayUtils {

    public static float dpToPixelsF(float dp) {
        Resources r = Resources.getSystem();
        // Resources.getSystem() supplies the system density, not an app context's; 10 dp at
        // density 2.0 gives 20.0.
        return dp * r.getDisplayMetrics().density;
    }

    /**
     * Конвертирует указанное число в dp в пиксели.
     *
     * @param dp Число в dp.
     * @return Число в пикселах.
     */
    public static int dpToPixels(int dp) {
        Resources r = Resources.getSystem();
        // The cast truncates: 3 dp at density 1.5 is 4.5, returned as 4.
        return (int) (dp * r.getDisplayMetrics().density);
    }

    public static int getScreenHeight() {
        return getDisplaySize((WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE), 1);
    }

    public static int getScreenWidth() {
        return getDisplaySize((WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE), 0);
    }

    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        Resources resources = TaxophoneApplication.instance().getResources();
        // Looked up by name in the android package; an id of 0 means not found, and the height
        // stays 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    public static boolean isLowResolutionDevice() {
        WindowManager windowManager = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);

        // True when height is at most 800 px and density is at least DENSITY_HIGH (240 dpi); 800
        // px at 240 dpi qualifies, 854 px does not.
        return (getDisplaySize(windowManager, 1) <= 800) && (getDensityDpi(windowManager) >= DisplayMetrics.DENSITY_HIGH);
    }

    private static float getDensityDpi(WindowManager windowManager) {
        if (windowManager == null) {
            return 0;
        }

        DisplayMetrics display = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(display);

        return display.densityDpi;
    }

    private static int getDisplaySize(WindowManager windowManager, int type) {
        if (windowManager == null) {
            return 0;
        }

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // type 1 selects height (y); any other value returns width (x).
        return type == 1 ? size.y : size.x;
    }
}
