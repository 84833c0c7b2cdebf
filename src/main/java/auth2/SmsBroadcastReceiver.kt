/*
 * Receives the Play services SMS-retrieved broadcast and turns its status into a call on the
 * listener: a timeout, or, on success, the consent intent that asks the user to share the message.
 * The listener is lateinit, so it must be assigned before the receiver is registered; otherwise a
 * broadcast throws UninitializedPropertyAccessException.
 */
package auth2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver : BroadcastReceiver() {
    lateinit var smsBroadcastReceiverListener: SmsListener

    interface SmsListener {
        fun onSmsTimeout()

        fun onConsentRequired(intent: Intent?)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
            val extras = intent?.extras
            val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            // Status codes other than TIMEOUT and SUCCESS are ignored; a missing consent intent
            // reaches the listener as null.
            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.TIMEOUT -> smsBroadcastReceiverListener.onSmsTimeout()
                CommonStatusCodes.SUCCESS -> {
                    val messageIntent = extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    smsBroadcastReceiverListener.onConsentRequired(messageIntent)
                }
            }
        }
    }
}
