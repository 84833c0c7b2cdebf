package ru.zenrenix.taxophone.utils;

import android.widget.ImageView;
import android.widget.Button;
import ru.zenrenix.taxophone.R;
import android.graphics.drawable.LayerDrawable;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Bitmap and drawable helpers.
 */
public class BitmapUtils {
    /**
     * Side of the small copy a drawable's colors are read from.
     */
    private static final int SAMPLE_SIZE = 16;

    /**
     * A smoothly scaled copy of the bitmap at the given size; null for a null bitmap.
     */
    public static Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The app's drawable, or null when there is none with the id.
     */
    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(context(), drawableId);
    }

    /**
     * A copy of the drawable tinted with the color resource; the shared drawable stays as it is.
     */
    public static Drawable getTintedDrawable(int drawableId, int colorId) {
        Drawable drawable = getDrawable(drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context(), colorId));
        return drawable;
    }

    /**
     * The mean color of the drawable's pixels, e.g. of the splash to color the bar over it.
     */
    public static int getAverageColor(int drawableId) {
        int[] pixels = samplePixels(drawableId);
        long red = 0, green = 0, blue = 0;
        for (int pixel : pixels) {
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
        }
        int count = pixels.length;
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /**
     * The color most of the drawable's pixels have.
     */
    public static int getDominantColor(int drawableId) {
        Map<Integer, Integer> counts = new HashMap<>();
        int dominant = Color.BLACK;
        int best = 0;
        for (int pixel : samplePixels(drawableId)) {
            int count = counts.containsKey(pixel) ? counts.get(pixel) + 1 : 1;
            counts.put(pixel, count);
            if (count > best) {
                best = count;
                dominant = pixel;
            }
        }
        return dominant;
    }

    /**
     * Perceived brightness from 0 (black) to 255 (white).
     */
    public static int getBrightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * The color moved toward white by the fraction, e.g. 0.5 halves its distance to white.
     */
    public static int lighten(int color, float fraction) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * fraction),
                (int) (Color.green(color) + (255 - Color.green(color)) * fraction),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * fraction));
    }

    /**
     * The color with each channel scaled by the factor, e.g. 0.5 halves it.
     */
    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    // Map markers

    /**
     * The angle a crew icon is drawn at when the crew's heading is unknown.
     */
    public static float getDefaultAngle() {
        return 0;
    }

    /**
     * The view measured at its own size, laid out and drawn; a 1x1 bitmap for a view with no size.
     */
    public static Bitmap createBitmapFromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(view.getMeasuredWidth(), 1);
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The top bitmap centred over the base one, on a bitmap big enough for both.
     */
    public static Bitmap overlay(Bitmap base, Bitmap top) {
        int width = Math.max(base.getWidth(), top.getWidth());
        int height = Math.max(base.getHeight(), top.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, (width - base.getWidth()) / 2f, (height - base.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return result;
    }

    /**
     * The bitmap turned clockwise by the angle in degrees around its centre.
     */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy of the drawable tinted with the color; the drawable passed in stays as it is.
     */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /**
     * The drawable drawn at the given size.
     */
    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The drawable drawn at its own size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * The app's drawable drawn at its own size times the scale.
     */
    public static Bitmap createScaledBitmap(int drawableId, float scale) {
        Drawable drawable = getDrawable(drawableId);
        return toBitmap(drawable, Math.round(drawable.getIntrinsicWidth() * scale),
                Math.round(drawable.getIntrinsicHeight() * scale));
    }

    /**
     * The pixels of the drawable drawn small; one black pixel when there is no such drawable.
     */
    private static int[] samplePixels(int drawableId) {
        Drawable drawable = getDrawable(drawableId);
        if (drawable == null) {
            return new int[]{Color.BLACK};
        }
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        return pixels;
    }

    private static Context context() {
        return TaxophoneApplication.instance();
    }

    /**
     * The drawable as a button's icon: tinted with the color, and with the pressed color while
     * pressed.
     */
    public static Drawable createIcon(int drawableId, int colorId, int pressedColorId) {
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[]{android.R.attr.state_pressed}, getTintedDrawable(drawableId, pressedColorId));
        icon.addState(new int[]{}, getTintedDrawable(drawableId, colorId));
        return icon;
    }

    /**
     * A round copy of the bitmap: the largest centred circle, the corners transparent.
     */
    public static Bitmap makeRounded(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return rounded;
    }

    /**
     * The drawable as a selector: tinted with the color, and with the pressed color while pressed
     * (the same icon createIcon makes).
     */
    public static Drawable getSelectorDrawable(int drawableId, int colorId, int pressedColorId) {
        return createIcon(drawableId, colorId, pressedColorId);
    }

    /**
     * A plain background of the color resource at the given opacity (0..1).
     */
    public static Drawable createColoredBackground(int colorId, float alpha) {
        int color = ContextCompat.getColor(context(), colorId);
        return new ColorDrawable(Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * A tab's icon while its tab is selected: in the accent color.
     */
    public static Drawable getSelectedIcon(int drawableId) {
        return getTintedDrawable(drawableId, R.color.accent);
    }

    /**
     * A tab's icon while another tab is selected: in the given color.
     */
    public static Drawable getUnselectedIcon(int drawableId, int colorId) {
        return getTintedDrawable(drawableId, colorId);
    }

    /**
     * A payment method's icon while its tab is selected: in its own colors (card logos).
     */
    public static Drawable getSelectedPaymentIcon(int drawableId) {
        return getDrawable(drawableId);
    }

    public static Drawable getUnselectedPaymentIcon(int drawableId, int colorId) {
        return getTintedDrawable(drawableId, colorId);
    }

    /**
     * The icon in the color resource over a plain background of the color value.
     */
    public static Drawable getUnselectedIconWithBackground(int drawableId, int colorId, int backgroundColor) {
        return new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), getTintedDrawable(drawableId, colorId)});
    }

    /**
     * Colors the image view's picture with the color value.
     */
    public static void setTint(ImageView view, int color) {
        view.setColorFilter(color);
    }

    /**
     * Where a button's icon sits beside its text.
     */
    public enum IconPosition {
        START, END
    }

    /**
     * Puts the icon beside the button's text and the background drawable behind it.
     */
    public static void setButtonIcon(Button button, int iconId, int backgroundId, IconPosition position) {
        Drawable icon = getDrawable(iconId);
        button.setBackgroundResource(backgroundId);
        if (position == IconPosition.START) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        } else {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        }
    }

    /**
     * The drawable tinted with the color resource, laid over a plain background of the given
     * color (a color value, not a resource).
     */
    public static Drawable loadTintedDrawableWithColor(int drawableId, int colorId, int backgroundColor) {
        Drawable tinted = getTintedDrawable(drawableId, colorId);
        if (tinted == null) {
            return null;
        }
        return new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), tinted});
    }

    /**
     * A copy of the drawable tinted with the color resource.
     */
    public static Drawable tintDrawable(Drawable drawable, int colorId) {
        return tint(drawable, ContextCompat.getColor(context(), colorId));
    }
}
