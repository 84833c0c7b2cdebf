// Shrunk name of osmdroid's Configuration (org.osmdroid.config); hands on to Configuration.getInstance().
package tc;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getInstance */
    public static a_2 a() {
        return INSTANCE;
    }

    private static IConfigurationProvider provider() {
        return Configuration.getInstance();
    }

    /** setUserAgentValue */
    public void o(String userAgent) {
        provider().setUserAgentValue(userAgent);
    }

    /** setAnimationSpeedDefault (the shrunk name fits either animation speed; both get 500 ms) */
    public void h(int millis) {
        provider().setAnimationSpeedDefault(millis);
    }

    /** setAnimationSpeedShort */
    public void e(int millis) {
        provider().setAnimationSpeedShort(millis);
    }

    /** setOsmdroidTileCache */
    public void q(File dir) {
        provider().setOsmdroidTileCache(dir);
    }

    /** getOsmdroidTileCache */
    public File x() {
        return provider().getOsmdroidTileCache();
    }
}
