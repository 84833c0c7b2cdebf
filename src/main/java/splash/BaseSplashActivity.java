/*
 * Base splash screen. It sets the splash layout, may clear a Taxophone folder under public
 * Downloads, and then hands control to subclasses through two abstract hooks. navigateToStart
 * picks the next screen from VtmGroupProvider flags and then closes the splash. The held a_2
 * object is released once, in onDestroy.
 */
package splash;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

import s8.a_2;

import vtm.VtmGroupProvider;

public abstract class BaseSplashActivity extends BaseOrderActivity {
    protected a_2 holder = new a_2();

    public abstract void onSplashReady();

    public abstract void onLayoutReady();

    /**
     * Checks city selection first, so the VTM screen only opens when no city is needed. finish()
     * runs in every case, even when neither screen starts.
     */
    public void navigateToStart() {
        if (VtmGroupProvider.getInstance().isCitySelectionRequired()) {
            SelectCityActivity.start(BaseSplashActivity.this);
        } else if (VtmGroupProvider.getInstance().isVtmSelectionRequired()) {
            SelectVtmActivity.start(BaseSplashActivity.this);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        // Files are deleted only when the storage check passes; the hooks run either way.
        if (hasStoragePermissions()) {
            clearDownloadsFolder();
        }

        // onLayoutReady runs before onSplashReady, and both run after setContentView, so
        // subclasses can reach the splash views.
        onLayoutReady();
        onSplashReady();
    }

    private void clearDownloadsFolder() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File taxophoneDir = new File(dir, "Taxophone");

        if (taxophoneDir.exists() && taxophoneDir.isDirectory()) {
            // Failures while deleting the contents (e.g. unreadable folders) are ignored
            try {
                // listFiles can return null for an unreadable folder. The resulting
                // NullPointerException, like any failure in the nested deletes, is swallowed by
                // the catch below.
                for (File child : taxophoneDir.listFiles()) {
                    deleteRecursively(child);
                }
            } catch (Throwable ignored) {

            }
        }
        // Runs even when the folder is missing or still holds files; File.delete then just returns
        // false, and the result is ignored.
        taxophoneDir.delete();
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete fails on a folder
     * that is not empty.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    protected void onDestroy() {
        if (holder != null) {
            // Setting holder to null after f() keeps f() from running a second time for this
            // instance.
            holder.f();
            holder = null;
        }

        super.onDestroy();
    }

    private boolean hasStoragePermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Only API 23 through 32 checks both storage permissions at runtime. Below 23 and from 33
        // on, the method returns true without checking.
        if (sdkVersion >= Build.VERSION_CODES.M && sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            boolean isWriteStorageAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            boolean isReadStorageAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            return isWriteStorageAllowed && isReadStorageAllowed;
        }
        else return true;
    }
}
