/*
 * Shows news items in a RecyclerView as cards that can be expanded. Each holder binds the title,
 * an image loaded through Glide, a date in the preferred locale, an unread star and a WebView body
 * that is visible only while the item is selected. A tap on either click area tells the listener
 * when an item is being opened, then toggles its selection and collapses every other item. Each
 * changed row is then rebound through notifyItemChanged. The body takes one of three HTML paths,
 * and links tapped in it go through a WebViewClient that hands known schemes to IntentUtils.
 */
package app.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import app.address.AddressRepository
import logging.ErrorReporter
import app.util.DisplayUtils
import app.util.IntentUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import java.text.DateFormat
import java.util.regex.Pattern

class NewsAdapter(private var context: Context) :
    BaseRecyclerAdapter<NewsAdapter.NewsViewHolder>() {

    init {
        // The init block runs before the property initializers below, in declaration order.
        // loggingProvider and localeProvider are lateinit and are read during binding and link
        // handling, so they must be assigned by then or access throws.
        TaxophoneApplication.getInstance().getComponentManager().getAppComponent().injectNewsAdapter(this@NewsAdapter)
    }

    lateinit var loggingProvider: ErrorReporter

    lateinit var localeProvider: AddressRepository

    /**
     * When this is null the adapter reports zero items, so onBindViewHolder is never reached with
     * a null list.
     */
    var items: MutableList<SelectableNewsItem>? = null

    var listener: NewsItemListener? = null

    private val titleMaxLines: Int = 2

    /**
     * This is read once at construction and used as the Glide target width for every image.
     */
    private val screenWidth: Int = this.readScreenWidth()

    private val imageHeight: Int = this.readImageHeight()

    private val imageRadius: Float = this.readImageRadius()

    /**
     * The rounded corners take top-left, top-right, bottom-right and bottom-left radii in that
     * order. Only the two top corners are rounded.
     */
    private val imageOptions: RequestOptions = RequestOptions().transform(
        d1.i_2(),
        GranularRoundedCorners(this.imageRadius, this.imageRadius, 0.0f, 0.0f)
    )

    /**
     * This matches "http" or "https" followed by at least one non-space character. It only decides
     * whether a plain-text body takes the linkify path.
     */
    private val urlPattern: Regex by lazy { Regex("(https?\\S+)") }

    /**
     * Anything between angle brackets counts as markup. For example, "1 <2> 3" sends the body down
     * the HTML path.
     */
    private val tagPattern: Regex by lazy { Regex("<[^>]+>") }

    /**
     * The body is passed as the argument, not as the format, so any percent signs in it are
     * inserted literally into the %s slot.
     */
    private val htmlTemplate: String = ("<!DOCTYPE html>\n"
            + "<head>\n"
            + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
            + "    </head>\n"
            + " <body>%s</body>\n"
            + "</html>")

    override fun getItemCount(): Int {
        return if (this.items == null) 0 else this.items!!.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NewsViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_news_actions, parent, false)

        return NewsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        // The !! holds because getItemCount returns 0 while items is null.
        holder.bind(this.items!![position], position)
    }

    private fun readScreenWidth(): Int {
        return DisplayUtils.getScreenWidth()
    }

    private fun readImageRadius(): Float {
        return this.context.resources.getDimension(R.dimen.news_item_image_radius)
    }

    private fun readImageHeight(): Int {
        return this.context.resources.getDimension(R.dimen.news_item_image_height).toInt()
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Returning true means the link was handed to another app and the WebView does not
             * load it. Returning false lets the WebView load the URL itself, as it does for empty
             * URLs and any scheme not listed. The "http" check also covers https.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || url.isEmpty())
                    return false

                if (url.startsWith("tel:")) {
                    IntentUtils.openUri(this@NewsAdapter.context, url)
                    return true
                } else if (url.startsWith("mailto")) {
                    IntentUtils.openUri(this@NewsAdapter.context, url)
                    return true
                } else if (url.startsWith("callto:")) {
                    IntentUtils.makeCall(this@NewsAdapter.context, url, this@NewsAdapter.loggingProvider)
                    return true
                } else if (url.startsWith("intent") || url.startsWith("market")) {
                    IntentUtils.openIntent(this@NewsAdapter.context, url, this@NewsAdapter.loggingProvider)
                    return true
                } else if (url.startsWith("http")) {
                    IntentUtils.openBrowser(this@NewsAdapter.context, url, this@NewsAdapter.loggingProvider)
                    return true
                }

                return false
            }
        }
    }

    /**
     * Collects each distinct URL match in the text, then wraps every occurrence of each one in an
     * anchor in a single replace pass. Text with no matches is returned unchanged.
     */
    private fun linkifyUrls(text: String): String {
        val urls: MutableList<String> = ArrayList()
        val pattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
        )
        val matcher = pattern.matcher(text)

        while (matcher.find()) {
            val match = text.substring(matcher.start(1), matcher.end())
            if (!urls.contains(match)) {
                urls.add(match)
            }
        }

        var resultText = text
        if (urls.isEmpty()) {
            return resultText
        } else {
            val urlAlternation = Regex(urls.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) })
            resultText = urlAlternation.replace(resultText) { "<a href=\"${it.value}\">${it.value}</a>" }

            return resultText
        }
    }

    interface NewsItemListener {
        fun onNewsActionClick(
            position: Int,
            item: NewsItem?
        )
    }

    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootView: View = itemView.findViewById(R.id.root_view)

        private val imageView: ImageView = itemView.findViewById(R.id.news_item_image)

        private val imageProgress: ProgressBar =
            itemView.findViewById(R.id.news_item_image_wait_bar)

        private val titleView: EllipsizedTextView = itemView.findViewById(R.id.news_item_title)

        private val dateView: TextView = itemView.findViewById(R.id.news_item_date)

        private val openIcon: ImageView = itemView.findViewById(R.id.news_item_open)

        private val unreadIcon: ImageView = itemView.findViewById(R.id.news_item_unread)

        private val webView: WebView = itemView.findViewById(R.id.web_view)

        private val primaryClickTarget: View = itemView.findViewById(R.id.news_item_clickable_0)

        private val secondaryClickTarget: View = itemView.findViewById(R.id.news_item_clickable_1)

        /**
         * Both callbacks return false, so Glide still puts the result into the target. The
         * callbacks only switch the image and the progress bar between visible and gone.
         */
        private fun createGlideListener(): RequestListener<Bitmap> {
            return object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    this@NewsViewHolder.imageView.visibility = View.GONE
                    this@NewsViewHolder.imageProgress.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    this@NewsViewHolder.imageView.visibility = View.VISIBLE
                    this@NewsViewHolder.imageProgress.visibility = View.GONE
                    return false
                }
            }
        }

        /**
         * The bitmap is sized to the screen width by the image height dimension, and then
         * imageOptions' transforms are applied.
         */
        private fun loadImage(item: SelectableNewsItem) {
            Glide.with(this@NewsAdapter.context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .load(item.imageUrl)
                .override(this@NewsAdapter.screenWidth, this@NewsAdapter.imageHeight)
                .apply(this@NewsAdapter.imageOptions)
                .listener(this.createGlideListener())
                .into(this.imageView)
        }

        private fun bindDate(item: SelectableNewsItem) {
            // Style 3 is DateFormat.SHORT, in the locale the locale provider prefers.
            val itemFormat =
                DateFormat.getDateInstance(3, this@NewsAdapter.localeProvider.getPreferredLocale())
            if (item.date != null) {
                this.dateView.text = itemFormat.format(item.date)
            } else {
                this.dateView.text = null
            }

            // The date view is made visible even when the date is null and its text is empty.
            this.dateView.visibility = View.VISIBLE
        }

        private fun bindImage(item: SelectableNewsItem) {
            // The image stays INVISIBLE, so it keeps its space, while the progress bar shows.
            // Clearing the bitmap keeps a reused holder from showing the previous item's image
            // until the Glide listener reveals the new one.
            if (!item.imageUrl.isNullOrEmpty()) {
                this.imageView.visibility = View.INVISIBLE
                this.imageProgress.visibility = View.VISIBLE
                this.imageView.setImageBitmap(null)

                this.loadImage(item)
            } else {
                // Clearing the request stops a pending load for an earlier item from landing in
                // this reused view.
                Glide.with(this@NewsAdapter.context).clear(this.imageView)
                this.imageProgress.visibility = View.GONE
                this.imageView.visibility = View.GONE
            }
        }

        private fun bindActions(
            item: SelectableNewsItem,
            position: Int,
            primaryTarget: View,
            secondaryTarget: View
        ) {

            // An item can only be opened when it has a body. The arrow is turned 180 degrees while
            // the item is expanded.
            if (!item.body.isNullOrEmpty()) {
                this.openIcon.rotation = if (item.isSelected) 180.0f else 0.0f
                this.openIcon.visibility = View.VISIBLE
                this.openIcon.setImageResource(R.drawable.ic_arrow)

                // The listener hears only about opening, not closing. It gets the position
                // captured at bind time, and the toggle runs after it.
                primaryTarget.setOnClickListener {
                    if (!item.isSelected) {
                        this@NewsAdapter.listener?.onNewsActionClick(position, item)
                    }
                    this.toggleSelection(item)
                }
                secondaryTarget.setOnClickListener {
                    if (!item.isSelected) {
                        this@NewsAdapter.listener?.onNewsActionClick(position, item)
                    }
                    this.toggleSelection(item)
                }
            } else {
                this.openIcon.setImageBitmap(null)
                this.openIcon.visibility = View.GONE
                // The listeners are removed because holders are reused and would otherwise keep an
                // earlier item's click handlers.
                primaryTarget.setOnClickListener(null)
                secondaryTarget.setOnClickListener(null)
            }
        }

        private fun bindTitle(item: SelectableNewsItem) {
            this.titleView.text = item.title
            this.titleView.maxLines = this@NewsAdapter.titleMaxLines
        }

        private fun bindUnread(item: SelectableNewsItem) {
            // The star shows only for items that are unread and collapsed. isRead is not changed
            // here.
            if (!item.isRead && !item.isSelected) {
                this.unreadIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_multi_star))
                this.unreadIcon.visibility = View.VISIBLE
            } else {
                this.unreadIcon.setImageDrawable(null)
                this.unreadIcon.visibility = View.GONE
            }
        }

        private fun bindBody(item: SelectableNewsItem) {
            // With a null body nothing is loaded, so the WebView keeps whatever this holder last
            // showed. It is still hidden unless the item is selected.
            if (item.body != null) {
                if (this@NewsAdapter.tagPattern.containsMatchIn(item.body)) {
                    // A body that already contains "<body>" is loaded as it is. Anything else is
                    // wrapped in the template, which adds the viewport meta tag.
                    val itemBody = if (item.body.contains("<body>")) item.body else String.format(
                        this@NewsAdapter.htmlTemplate,
                        item.body
                    )
                    // An alpha of 1 out of 255 makes the background almost fully transparent.
                    this.webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                    this.webView.settings.defaultFontSize = 12
                    this.webView.settings.standardFontFamily = "Roboto-Regular"

                    this.webView.loadDataWithBaseURL(
                        null,
                        itemBody,
                        "text/html",
                        "utf-8",
                        null
                    )

                    this.webView.webChromeClient = WebChromeClient()
                    this.webView.webViewClient = this@NewsAdapter.createWebViewClient()
                } else {
                    if (this@NewsAdapter.urlPattern.containsMatchIn(item.body)) {
                        val itemBody = String.format(
                            this@NewsAdapter.htmlTemplate,
                            this@NewsAdapter.linkifyUrls(item.body)
                        )
                        this.webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        this.webView.settings.defaultFontSize = 12
                        this.webView.settings.standardFontFamily = "Roboto-Regular"

                        this.webView.loadDataWithBaseURL(
                            null,
                            itemBody,
                            "text/html",
                            "utf-8",
                            null
                        )

                        this.webView.webChromeClient = WebChromeClient()
                        this.webView.webViewClient = this@NewsAdapter.createWebViewClient()
                    } else {
                        // Here the text has no markup and no URL, so it is wrapped only in a font
                        // tag. This path sets no WebViewClient, so the holder keeps any client set
                        // by an earlier bind.
                        val itemBody = "<font color='#3e4446'>" + item.body + "</font>"

                        this.webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        this.webView.settings.defaultFontSize = 12
                        this.webView.settings.standardFontFamily = "Roboto-Regular"

                        this.webView.loadDataWithBaseURL(
                            null,
                            itemBody,
                            "text/html",
                            "utf-8",
                            null
                        )
                    }
                }
            }

            // The animation is applied on every bind, whether the item is expanded or collapsed.
            AnimationUtils.applyAnimation(this.webView)

            // Only the selected item shows its body, which makes the row expand after
            // toggleSelection triggers a rebind.
            this.webView.visibility = if (!item.isSelected) View.GONE else View.VISIBLE
        }

        // Переключает раскрытие выбранной новости и сворачивает остальные
        private fun toggleSelection(item: SelectableNewsItem) {
            // For example, with A selected and B tapped, A is set to false and row 0 is notified,
            // then B flips to true and row 1 is notified. Both rows rebind, so A collapses and B
            // expands.
            this@NewsAdapter.items?.forEachIndexed { index, otherItem ->
                if (otherItem.id == item.id) {
                    // This flips the tapped item itself, and notifies the row where its id was
                    // found.
                    item.isSelected = !item.isSelected
                    this@NewsAdapter.notifyItemChanged(index)
                } else if (otherItem.isSelected) {
                    otherItem.isSelected = false
                    this@NewsAdapter.notifyItemChanged(index)
                }
            }
        }

        /**
         * bindActions runs before bindBody. Both read isSelected, so the arrow rotation and the
         * body's visibility always agree for the same bind.
         */
        fun bind(item: SelectableNewsItem, position: Int) {
            this@NewsAdapter.setupItemView(this.rootView, position)
            this.bindTitle(item)
            this.bindImage(item)
            this.bindDate(item)
            this.bindActions(
                item,
                position,
                this.primaryClickTarget,
                this.secondaryClickTarget
            )
            this.bindUnread(item)
            this.bindBody(item)
        }
    }
}
