/*
 * Produces ImageViews for route pins and for begin and end point markers by drawing a configured
 * PinView into a bitmap. Pin bitmaps are scaled per pin type. Except for type 0, they are kept in
 * static caches that are never cleared, so later calls reuse them. createPinImageView builds the
 * PinView, gets a bitmap from renderPinBitmap, sizes the ImageView by the same factor, and tags it
 * with the view's minutes tag.
 */
package map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mapsettings.MapSettings;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.PinView;

import settings.AppSettings;

public class PinImageFactory {
    /**
     * Index 0 holds the begin point image and index 1 the end point; getPointPinBitmap fills them
     * on first use.
     */
    private static final Bitmap[] pointPinCache = new Bitmap[2];
    /**
     * One slot per pin type 0–4, so pinType must be in that range or renderPinBitmap throws
     * ArrayIndexOutOfBoundsException; slot 0 stays empty.
     */
    private static final Bitmap[] timePinCache = new Bitmap[5];

    /**
     * A cached bitmap is returned as it is and iconView is ignored. Otherwise iconView is drawn
     * and both sides are scaled by the pin type's factor. If resize returns null, the unscaled
     * drawing is returned and not cached.
     */
    private static Bitmap renderPinBitmap(int pinType, PinView iconView) {
        if (timePinCache[pinType] != null) {
            return timePinCache[pinType];
        }

        Bitmap itemImage = BitmapUtils.createBitmapFromView(iconView);
        Bitmap resultImage = BitmapUtils.resize(itemImage, scaleByPinType(itemImage.getHeight(), pinType), scaleByPinType(itemImage.getWidth(), pinType));
        if (resultImage != null) {
            // Pin type 0 is never cached
            if (pinType != 0) {
                timePinCache[pinType] = resultImage;
            }
            return resultImage;
        }

        return itemImage;
    }

    private static Bitmap getPointPinBitmap(boolean isBeginPoint) {
        if (pointPinCache[isBeginPoint ? 0 : 1] != null) {
            return pointPinCache[isBeginPoint ? 0 : 1];
        }

        PinView iconView = new PinView(TaxophoneApplication.instance());
        iconView.setPoint(isBeginPoint ? 0 : 1);
        iconView.hideAddressAnimated(false, null);

        Bitmap itemImage = BitmapUtils.createBitmapFromView(iconView);
        pointPinCache[isBeginPoint ? 0 : 1] = itemImage;

        return itemImage;
    }

    public static ImageView createPinImageView(int pinType, boolean needToShowTime) {
        Context context = TaxophoneApplication.instance();

        // The PinView is built even on a cache hit, because its minutes tag is set on the returned
        // view.
        PinView iconView = createPinView(pinType, needToShowTime);
        Drawable image = new BitmapDrawable(context.getResources(), renderPinBitmap(pinType, iconView));

        ImageView resultPinView = new ImageView(context);
        // The ImageView's size is the drawable's intrinsic size times the pin type's factor; for
        // type 2, an intrinsic width of 40 becomes 20.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scaleByPinType(image.getIntrinsicWidth(), pinType), scaleByPinType(image.getIntrinsicHeight(), pinType));
        resultPinView.setLayoutParams(layoutParams);
        resultPinView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        resultPinView.setImageDrawable(image);

        resultPinView.setTag(iconView.getMinutesTag());

        return resultPinView;
    }

    public static ImageView createPointImageView(boolean isBeginPoint) {
        Context context = TaxophoneApplication.instance();
        Drawable image = new BitmapDrawable(
                context.getResources(),
                getPointPinBitmap(isBeginPoint)
                                           );

        ImageView pinView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(image.getIntrinsicWidth(), image.getIntrinsicHeight());
        pinView.setLayoutParams(layoutParams);
        pinView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pinView.setImageDrawable(image);

        return pinView;
    }

    /**
     * Type 2 hides its layers, and types 1, 3 and 4 show point 1 without time. Type 0 depends on
     * the arrival-time setting, and any other type only gets its stroke updated.
     */
    private static PinView createPinView(int pinType, boolean useTime) {
        PinView iconView = new PinView(TaxophoneApplication.instance());
        iconView.hideAddressAnimated(false, null);
        iconView.updatePointStroke(pinType);

        switch (pinType) {
            case 2: {
                iconView.hideLayers();
                iconView.setNeedToShowTimeInPin(false);

                break;
            } case 1:
            case 3:
            case 4: {
                iconView.setNeedToShowTimeInPin(false);
                iconView.setPoint(1);

                break;
            } case 0: {
                // With arrival time shown, useTime decides whether minutes appear and point
                // refresh follows AppSettings; otherwise point 4 is shown without time.
                if (MapSettings.getInstance().isArrivalTimeShown(true)) {
                    iconView.setNeedToShowTimeInPin(useTime);
                    iconView.setPoint(0);
                    iconView.resetMinutes();

                    if (AppSettings.getInstance().isPointRefreshEnabled()) {
                        iconView.refreshPoint(true);
                    }
                } else {
                    iconView.setNeedToShowTimeInPin(false);
                    iconView.setPoint(4);
                    iconView.resetMinutes();
                }

                break;
            }
        }

        return iconView;
    }

    /**
     * Multiplies by the type's factor and truncates, with factors 0.9, 0.7, 0.5, 0.75 and 0.65 for
     * types 0–4. For example, 100 at type 3 gives 75. Non-positive values and unknown types give
     * 0.
     */
    private static int scaleByPinType(int value, int pinType) {
        if (value <= 0) {
            return 0;
        }

        int result = 0;

        switch (pinType) {
            case 0: {
                result = (int) (0.9f * value);
                break;
            } case 1: {
                result = (int) (0.7f * value);
                break;
            } case 2: {
                result = (int) (0.5f * value);
                break;
            } case 3: {
                result = (int) (0.75f * value);
                break;
            } case 4: {
                result = (int) (0.65f * value);
                break;
            }
        }

        return result;
    }
}
