package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.DecimalFormat;

/**
 * Text helpers for what the screens show.
 */
public class HtmlUtils {

    /**
     * The number with at most one fraction digit, e.g. 4.85 gives "4.9" and 5.0 gives "5", with the
     * separator of the device's language.
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.#").format(value);
    }

    /**
     * The text without markup, in lower case and with its spaces collapsed, to compare addresses
     * as written: "<b>Main</b>  St" gives "main st".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim().toLowerCase();
    }

    /**
     * Opens the link in a browser, from any context; without a browser the callback runs instead.
     */
    public static void openLink(Context context, String url, Runnable onNoBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            onNoBrowser.run();
        }
    }

    /**
     * The text written count times in a row: repeat("0", 3) gives "000".
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * The text with its HTML markup applied, e.g. "<b>Apartment</b>" shown in bold.
     */
    public static android.text.Spanned fromHtml(String html) {
        return android.text.Html.fromHtml(html == null ? "" : html, android.text.Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The HTML fragment as a whole page for a WebView, scaled to the device width; null counts as
     * empty.
     */
    public static String prepareHtml(String html) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + (html == null ? "" : html) + "</body></html>";
    }

    /**
     * The text with the characters from start to end (exclusive) in the color, e.g. the sum
     * inside a hint.
     */
    public static CharSequence getColoredText(String text, int start, int end, int color) {
        android.text.SpannableString colored = new android.text.SpannableString(text);
        colored.setSpan(new android.text.style.ForegroundColorSpan(color), start, end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return colored;
    }

    /** The format of an amount: a whole one without fraction digits, e.g. "%.0f" for 300, "%.2f" for 12.5. */
    public static String amountPattern(double amount) {
        return amount == Math.rint(amount) ? "%.0f" : "%.2f";
    }
}
