/*
 * Opens an email compose screen for one recipient with a SENDTO intent and a mailto: URI. Failures
 * are reported as string resource ids through an optional callback instead of being thrown. A
 * single instance is built in the static initializer and exposed as INSTANCE.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import callbacks.Callback1;

import logging.ErrorReporter;

import kotlin.Unit;

import ru.zenrenix.taxophone.R;

/**
 * Методы для работы с почтой.
 */
public final class EmailSender {
    public static final EmailSender INSTANCE;

    private EmailSender() {
    }

    static {
        EmailSender sender = new EmailSender();
        INSTANCE = sender;
    }

    public final void sendEmail(
            Context context, String email, Callback1<? super Integer, Unit> onError) {
        boolean isEmpty;
        // Null and zero-length addresses both count as empty.
        if (email != null && email.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        // A null context is handled like an empty address and falls through to the format-error
        // report.
        if (!isEmpty && context != null) {
            try {
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setData(Uri.parse("mailto:"));
                // The URI carries no address; the recipient travels in the EMAIL extra as a
                // one-element array.
                intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
                context.startActivity(intent);
            } catch (ParseException e) {
                ErrorReporter.getInstance().logException(e);
                if (onError != null) {
                    onError.invoke(R.string.email_address_format_error);
                }
            } catch (ActivityNotFoundException e2) {
                ErrorReporter.getInstance().logException(e2);
                if (onError != null) {
                    onError.invoke(R.string.activity_taxi_company_no_email_client);
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().logException(e);
                if (onError != null) {
                    onError.invoke(R.string.dialog_about_unable_to_cancel_order_title);
                }
            }
        } else if (onError != null) {
            onError.invoke(R.string.email_address_format_error);
        }
    }
}
