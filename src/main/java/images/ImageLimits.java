package images;

import config.AppConfig;

/**
 * How large a feedback photo may be: the company's "max_photo_size_mb" setting, 5 MB without one.
 */
public class ImageLimits {
    private static final int DEFAULT_MAX_SIZE_MB = 5;

    public static int getMaxSizeInMb() {
        int configured = AppConfig.getInstance().getInt("max_photo_size_mb");
        return configured > 0 ? configured : DEFAULT_MAX_SIZE_MB;
    }
}
