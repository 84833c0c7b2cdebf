/*
 * Shows the contact channels for the current vtm group and opens the one the user picks. loadLinks
 * reads the chat links from the injected storage once, adds phone and mail for the current vtm,
 * and hands them to the view with a click listener. Each click is routed by messenger type to a
 * dial, email or launch method. Most launchers first target one app package and fall back to any
 * app that handles the link, showing a message through the view on other failures. attachView must
 * run before loadLinks or any click, because view is lateinit.
 */
package app.chatlinks

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.content.Intent
import analytics.Analytics
import auth.AuthStorage
import app.util.EmailSender
import app.util.PhoneUtils
import vtm.VtmGroupProvider
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks

/**
 * Injection runs from init, so the lateinit providers are set before any other member can be used.
 * context serves both to start activities and to read string resources.
 */
class ChatLinksPresenter(private val context: Context) : ChatLinksContract {
    private lateinit var view: FeedbacksViewContract

    @Inject
    lateinit var vtmGroupProvider: VtmGroupProvider

    @Inject
    lateinit var taxiCompanyProvider: AuthStorage

    @Inject
    lateinit var analyticsProvider: Analytics

    override fun attachView(view: FeedbacksViewContract) {
        this.view = view
    }

    override val analytics: Analytics
        get() = analyticsProvider

    // Captures the first run of '+' and digits in a Viber contact string
    private val phoneRegex by lazy { Regex("^(?:.*?)?([+\\d]+).*?") }

    private var chatsLinks: ChatsLinks? = null

    init {
        inject()
    }

    fun inject() {
        TaxophoneApplication.get().getAppComponent().injectChatLinksPresenter(this)
    }

    override fun onDestroy() {
    }


    /**
     * Null when there is no current vtm; otherwise whatever the storage holds for that vtm.
     */
    private val mail: String?
        get() {
            val vtmInfo = vtmGroupProvider.currentVtm()
            return if (vtmInfo != null) {
                taxiCompanyProvider.getMail(vtmInfo)
            } else null
        }

    /**
     * Returns group 1 of the first phoneRegex match, or null when the input has no '+' or digit at
     * all.
     */
    private fun extractPhone(phoneNumber: String): String? {
        val matchResult = phoneRegex.find(phoneNumber)
        if (matchResult != null && !matchResult.groupValues.isEmpty()) {
            val group = matchResult.groups[1]?.value
            if (group != null && group.isNotEmpty()) {
                return group.trim()
            }
        }
        return null
    }

    /**
     * Unlike mail, this passes a possibly null vtm straight to getPhone, so the null case is
     * decided by the storage.
     */
    private val phone: String?
        get() {
            val vtmInfo = vtmGroupProvider.currentVtm()
            return taxiCompanyProvider.getPhone(vtmInfo)
        }

    /**
     * Reads the phone afresh from storage rather than from the cached chatsLinks; nothing is
     * dialled when getPhone returns null.
     */
    private fun dialPhone() {
        val vtmInfo = vtmGroupProvider.currentVtm()
        taxiCompanyProvider.getPhone(vtmInfo)?.let {
            PhoneUtils.dial(context, it)
        }
    }

    /**
     * The first attempt wraps the link as the href parameter of a facewebmodal URI aimed at one
     * package. If no activity handles it, the raw link is retried with no package.
     */
    private fun launchFacebook() {
        chatsLinks?.facebookChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.facebook.katana")
                    intent.data = Uri.parse("fb://facewebmodal/f?href=$it")
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    intent.data = Uri.parse(it)
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * The getter builds a new lambda on each read; the view calls it with the chosen type.
     */
    private val onClickChatsListener: (MessengerType) -> Unit
        get() = {
            when (it) {
                MessengerType.PHONE -> dialPhone()
                MessengerType.MAIL -> sendMailMessage()
                MessengerType.WHATSAPP -> launchWhatsApp()
                MessengerType.VIBER -> launchViber()
                MessengerType.TELEGRAM -> launchTelegram()
                MessengerType.OK -> launchOk()
                MessengerType.VK -> launchVk()
                MessengerType.INSTAGRAM -> launchInstagram()
                MessengerType.FACEBOOK -> launchFacebook()
            }
        }

    /**
     * Pattern shared with the OK, Telegram, VK and WhatsApp launchers: null or empty links do
     * nothing. The link is first sent to one package, then to any handler.
     */
    private fun launchInstagram() {
        chatsLinks?.instagramChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.instagram.android")
                    intent.data = Uri.parse(it)
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    // Clearing the package keeps the same data but lets the system pick any app
                    // that can view it.
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * Like mail, this does nothing without a current vtm or with a null or empty address.
     */
    private fun sendMailMessage() {
        val vtmInfo = vtmGroupProvider.currentVtm()
        vtmInfo?.let {
            taxiCompanyProvider.getMail(it)?.let { autoParksMail ->
                if (autoParksMail.isNotEmpty()) {
                    // EmailSender reports problems as a string resource id, which is resolved here
                    // and shown by the view.
                    EmailSender.INSTANCE.sendEmail(this.context, autoParksMail) { view.showMessage(this.context.getString(it)) }
                }
            }
        }
    }


    /**
     * Same package-first, then any-handler fallback as launchInstagram.
     */
    private fun launchOk() {
        chatsLinks?.okChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("ru.ok.android")
                    intent.data = Uri.parse(it)
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * Same package-first, then any-handler fallback as launchInstagram.
     */
    private fun launchTelegram() {
        chatsLinks?.telegramChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("org.telegram.messenger")
                    intent.data = Uri.parse(it)
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * Links starting with "http" open in any viewer. Other values are treated as contact text: the
     * phone is extracted and sent as a tel: URI to an explicit Viber activity.
     */
    private fun launchViber() {
        chatsLinks?.viberChat?.let {
            if (it.isNotEmpty()) {
                try {
                    if (it.startsWith("http")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        context.startActivity(intent)
                    } else {
                        val uri = Uri.parse("tel:${extractPhone(it)}")
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity")
                            data = uri
                        }
                        context.startActivity(intent)
                    }
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }

            }
        }
    }

    /**
     * Same package-first, then any-handler fallback as launchInstagram.
     */
    private fun launchVk() {
        chatsLinks?.vkChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.vkontakte.android")
                    intent.data = Uri.parse(it)
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * Same package-first, then any-handler fallback as launchInstagram.
     */
    private fun launchWhatsApp() {
        chatsLinks?.whatsAppChat?.let {
            if (it.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                try {
                    intent.setPackage("com.whatsapp")
                    intent.data = Uri.parse(it)
                    context.startActivity(intent)
                } catch (ae1: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    /**
     * Storage is queried only while chatsLinks is null. A null result is therefore retried on the
     * next call, and a non-null one is reused, because nothing in this class clears it.
     */
    override fun loadLinks() {
        chatsLinks ?: run {
            chatsLinks = taxiCompanyProvider.getChatsLinks()
            // Phone and mail are copied into the cached object once, so a later change of the
            // current vtm does not show in the displayed links.
            chatsLinks?.phone = phone
            chatsLinks?.mail = mail
        }
        view.showChatsLinks(onClickChatsListener, chatsLinks)
    }
}
