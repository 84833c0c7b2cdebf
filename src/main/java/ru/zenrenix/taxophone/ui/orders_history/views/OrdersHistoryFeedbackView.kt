/*
 * Shows the feedback form for a finished order from history. It has a star rating, a horizontal
 * list of choice chips, one button that marks the crew as favourite or blacklisted, photo
 * attachments read from the ImageCache singleton, and comment and send links whose click handlers
 * the host supplies. init inflates and binds the layout. onContentReady wires the button, chips,
 * crew kind, rating touch and photos, and onAttachedToWindow installs the rating listener and
 * restores the UI from the stored rating. Each rating change runs through onRatingSelected, which
 * toggles visibility, rebuilds the chips and writes the rating and selections into OrderManager.
 * historyItem must be set before onContentReady because the crew kind and requirement lookup read
 * it.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import config.AppConfig
import app.crew.CrewTypeManager
import app.dialogs.AddDriverToBlacklistDialog
import app.dialogs.ConfirmDialog
import app.util.DisplayUtils
import logging.ErrorReporter
import app.imagecache.ImageCache
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import app.order2.OrderOption
import app.order.OrderManager
import photos.PhotosAdapter
import requirements.RequirementsManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView

/**
 * Feedback view that also receives removal and click callbacks from its photo adapter; rating,
 * previousRating, favoriteKind and feedbackWasSent are the state shared by its listeners.
 */
class OrdersHistoryFeedbackView(context: Context) : BaseOverScrollView(context), PhotosAdapter.Listener {
    
    /**
     * Replaced by a new instance in setupPhotosList; setSendFiles and updateSelectedFiles act on
     * whichever instance is current.
     */
    private var photosAdapter = PhotosAdapter()
    
    @BindView(R.id.commentLink)
    lateinit var commentLink: LinkToOtherOptionView
    @BindView(R.id.orderRating)
    lateinit var orderRating: RatingBar
    @BindView(R.id.choiceRecyclerView)
    lateinit var choiceRecyclerView: RecyclerView
    @BindView(R.id.universalButtonTextView)
    lateinit var universalButtonTextView: TextView
    @BindView(R.id.orderRatingComment)
    lateinit var orderRatingComment: TextView
    @BindView(R.id.addPhotoTextView)
    lateinit var addPhotoTextView: TextView
    @BindView(R.id.selectedPhotosRecycler)
    lateinit var selectedPhotosRecycler: RecyclerView
    @BindView(R.id.sendCommentView)
    lateinit var sendCommentView: Button

    /**
     * Shows either requirement chips or order-option chips; its items are rebuilt after every
     * rating change and chip click.
     */
    private var choiceAdapter = FinishOrderChoiceAdapter()

    /**
     * Whole-star rating held by the view; 0 means nothing chosen. applyInitialState and
     * updateRatingComment read it to restore the UI.
     */
    private var rating = 0
    /**
     * Rating from the previous onRatingSelected call. The starting value of -1 makes a first
     * choice of 0, 3, 4 or 5 clear the order options, while a first choice of 1 or 2 does not.
     */
    private var previousRating = -1
    
    var historyItem: OrdersHistoryItem? = null
    
    /**
     * Once true, applyInitialState no longer resets the comment to the default prompt.
     * updateRatingComment sets it on every attach.
     */
    private var ratingChanged = false

    /**
     * While false, the chip list's touch interceptor takes over drags. Any rating selection sets
     * it to true.
     */
    private var choiceTouched = false
    
    /**
     * Holds one of the CREW_KIND_* strings. It selects the button's label and icon, and whether a
     * 5-star comment gets the favourite text.
     */
    var favoriteKind = CREW_KIND_USUAL

    /**
     * When true, rating touches are consumed and button and chip clicks are ignored, which freezes
     * the form.
     */
    var feedbackWasSent = false
    
    /**
     * Invoked with the file path when a readable image preview is clicked.
     */
    var showImageClickHandler: ((String) -> Unit)? = null

    /**
     * -1 until the first onRatingSelected call, then the last rating passed to it.
     */
    var ratingValue = -1
        private set

    init {
        init()
    }
    
    /**
     * Binding has to happen before updateFeedbackTexts, because that method writes into the bound
     * views.
     */
    private fun init() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_feedback_view, this, true)

        ButterKnife.bind(this)
        
        updateFeedbackTexts()
    }
    
    /**
     * An empty comment falls back to the default title resource, so the link never shows a blank
     * title.
     */
    fun setCommentTitle(comment: String) {
        if (comment.isNotEmpty()) {
            commentLink.setTitle(comment)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * Runs on every attach, so the rating listener is reinstalled and the texts, photos and button
     * are rebuilt from the stored rating each time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        applyInitialState()
        updateRatingComment()
    }

    /**
     * The button is collapsed and hidden before setupChoiceList tags it with the current rating.
     * The crew kind is then read from historyItem before any button text depends on it.
     */
    public override fun onContentReady() {
        resetFavoriteKind()
        setupUniversalButton()
        setupChoiceList()
        loadFavoriteKind()
        setupRatingTouch()
        setupPhotosList()
    }

    private fun applyInitialState() {
        if (!ratingChanged) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }

        // If either list feature is enabled, the listener marks ratingChanged and can append the
        // favourite text to a 5-star comment. Otherwise it only picks the low or thanks text.
        val ratingListener = if (AppConfig.getInstance().isBlackListEnabled || AppConfig.getInstance().isFavoritesEnabled) {
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                ratingChanged = true
                // Rounds half stars up. For example 3.5 becomes 4, and the field then stores 4.
                ratingBar.rating = ceil(rating)

                this.rating = ratingBar.rating.toInt()

                // Here `rating` is the Float parameter of the lambda, which hides the field. The
                // branches and the call below therefore use the raw value, while this.rating holds
                // the rounded one.
                when(rating.toInt()) {
                    5 -> {
                        var text = AppConfig.getInstance().ratingThanksText

                        if (AppConfig.getInstance().isFavoritesEnabled && favoriteKind == CREW_KIND_FAVORITE) {
                            text += " ${AppConfig.getInstance().favouriteRatingText}"
                        }

                        orderRatingComment.text = text
                    }

                    4 -> orderRatingComment.text = AppConfig.getInstance().ratingThanksText

                    else -> if (rating < 4f) {
                        orderRatingComment.text = AppConfig.getInstance().lowRatingText
                    }
                }

                onRatingSelected(rating.toInt())
            }
        } else {
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                ratingBar.rating = ceil(rating)

                this.rating = ratingBar.rating.toInt()

                if (rating < 4f) {
                    orderRatingComment.text = AppConfig.getInstance().lowRatingText
                } else if (rating.toInt() == 4) {
                    orderRatingComment.text = AppConfig.getInstance().ratingThanksText
                } else if (rating.toInt() == 5) {
                    orderRatingComment.text = AppConfig.getInstance().ratingThanksText
                }

                onRatingSelected(rating.toInt())
            }
        }

        orderRating.onRatingBarChangeListener = ratingListener

        // Photos stay visible if the cache already holds images, even when no rating has been
        // given yet.
        val imagePaths = ImageCache.getInstance().imagePaths
        if (imagePaths != null && imagePaths.isNotEmpty()) {
            showPhotos()
        } else {
            if (rating > 0) {
                showPhotos()
            } else {
                hidePhotoViews()
            }
        }

        // Restores the button for a stored rating. For 1 or 2 it appears only with the blacklist
        // feature, and for 4 or 5 only with favourites; otherwise it keeps the GONE state from
        // setupUniversalButton.
        when(rating) {
            0, 3 -> universalButtonTextView.visibility = View.GONE
            1, 2 -> if (AppConfig.getInstance().isBlackListEnabled) {
                updateBlackButton()
                animateButtonVisibility(universalButtonTextView, true)
            }
            4, 5 -> if (AppConfig.getInstance().isFavoritesEnabled) {
                updateFavoriteButton()
                animateButtonVisibility(universalButtonTextView, true)
            }
        }
    }

    /**
     * Re-shows the stored rating after attach. The star update is posted so it runs after the
     * bar's current layout pass. The comment choice mirrors the rating listener: 0 gives the
     * prompt, 4 gives thanks, 5 gives thanks plus the favourite text, and 1 to 3 give the
     * low-rating text.
     */
    private fun updateRatingComment() {
        ratingChanged = true

        orderRating.post { orderRating.rating = rating.toFloat() }

        when(rating) {
            0 -> orderRatingComment.setText(R.string.finish_order_rating_comment)

            5 -> {
                var text = AppConfig.getInstance().ratingThanksText

                if (AppConfig.getInstance().isFavoritesEnabled && favoriteKind == CREW_KIND_FAVORITE) {
                    text += " ${AppConfig.getInstance().favouriteRatingText}"
                }

                orderRatingComment.text = text
            }

            4 -> orderRatingComment.text = AppConfig.getInstance().ratingThanksText

            else -> if (rating < 4) {
                orderRatingComment.text = AppConfig.getInstance().lowRatingText
            }
        }
    }

    private fun resetFavoriteKind() {
        // Takes the crew's list type from the history item, or "usual" when the item, crew or type
        // is missing.
        favoriteKind = historyItem?.assignedCrew?.listType ?: CREW_KIND_USUAL
    }
    
    /**
     * Swaps the bar between its selected and unselected drawables. Returning false lets the
     * RatingBar still handle the touch.
     */
    private fun setupRatingTouch() {
        orderRating.setOnTouchListener { _, event ->
            if (!feedbackWasSent) {
                // Lifting the finger with no stars set goes back to the grey drawable. DOWN, and
                // UP with stars set, switch to the active drawable, and moves pass through
                // untouched.
                if (event.action == MotionEvent.ACTION_UP &&
                            orderRating.rating == 0f) {
                    setRatingInactiveDrawable()
                } else if (event.action != MotionEvent.ACTION_DOWN &&
                            event.action != MotionEvent.ACTION_UP) {
                    return@setOnTouchListener false
                } else {
                    setRatingActiveDrawable()
                }
            } else {
                return@setOnTouchListener true
            }

            false
        }
    }

    /**
     * Central handler for a new rating. It works in four bands: 0, 1–2, 3 and 4–5. Each band sets
     * the drawable, clears OrderManager's options when the rating leaves its band, fades the chip
     * list in or out, shows or hides the button and photos, and then rebuilds the chips for the
     * new rating.
     */
    private fun onRatingSelected(rating: Int) {
        ratingValue = rating

        val orderManager = OrderManager.getInstance()

        if (AppConfig.getInstance().isFavoritesEnabled || AppConfig.getInstance().isBlackListEnabled) {
            // The button's click handler parses this tag to decide between the favourite and
            // blacklist actions.
            universalButtonTextView.tag = rating
        }

        if (rating == 0) {
            setRatingInactiveDrawable()
            // For example, moving from 2 to 0 clears the options, while choosing 0 again keeps
            // them.
            if (previousRating != 0) {
                orderManager.clearOrderOptions(true)
            }
            choiceTouched = true

            choiceRecyclerView.smoothScrollToPosition(0)
            // With no rating, chips are shown only when requirements feedback is on and the crew
            // type has requirements for rating 0.
            if (getRequirementsForRating(rating).isNotEmpty() && orderManager.isRequirementsFeedbackEnabled()) {
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0.0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1.0f).setDuration(200).start()
                }
            } else {
                if (choiceRecyclerView.visibility != View.INVISIBLE) {
                    // The list is kept visible while it fades out and is marked INVISIBLE only
                    // when the fade ends, so the space it takes stays reserved.
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(0.0f).setDuration(200).withEndAction {
                        choiceRecyclerView.visibility = View.INVISIBLE
                    }.start()
                }
            }
            if (AppConfig.getInstance().isFavoritesEnabled || AppConfig.getInstance().isBlackListEnabled) {
                animateButtonVisibility(universalButtonTextView, false)
            }
            // If rating 0 has no requirements, the cached photo paths are dropped. The check below
            // then finds the cache empty and hides the photo views.
            if (getRequirementsForRating(0).isEmpty()) {
                hidePhotoViews()
                ImageCache.getInstance().clearImagePaths()
            }
            if (ImageCache.getInstance().imagePaths != null &&
                ImageCache.getInstance().imagePaths.isNotEmpty()) {
                showPhotos()
            } else {
                hidePhotoViews()
            }
        } else if (rating == 1 || rating == 2) {
            setRatingActiveDrawable()
            // Options are cleared only when coming down from 3 or higher. For example 4→2 clears
            // them, while 2→1 keeps the selection.
            if (previousRating > 2) {
                orderManager.clearOrderOptions(true)
            }
            choiceTouched = true

            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0.0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1.0f).setDuration(200).start()
            }
            if (AppConfig.getInstance().isBlackListEnabled) {
                updateBlackButton()
                animateButtonVisibility(universalButtonTextView, true)
            } else {
                animateButtonVisibility(universalButtonTextView, false)
            }
            showPhotos()
        } else if (rating == 3) {
            setRatingActiveDrawable()
            // Rating 3 uses every option at once, so switching into it from any other rating
            // clears the options.
            if (previousRating != 3) {
                orderManager.clearOrderOptions(true)
            }
            choiceTouched = true

            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0.0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1.0f).setDuration(200).start()
            }
            if (AppConfig.getInstance().isFavoritesEnabled || AppConfig.getInstance().isBlackListEnabled) {
                animateButtonVisibility(universalButtonTextView, false)
            }            
            showPhotos()
            scrollChoicesToFit()
        } else if (rating == 4 || rating == 5) {
            setRatingActiveDrawable()
            // Options are cleared when coming up from below 4, including the starting -1. Moving
            // between 4 and 5 keeps them.
            if (previousRating < 4) {
                orderManager.clearOrderOptions(true)
            }
            choiceTouched = true

            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0.0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1.0f).setDuration(200).start()
            }
            if (AppConfig.getInstance().isFavoritesEnabled) {
                updateFavoriteButton()
                animateButtonVisibility(universalButtonTextView, true)
            }
            showPhotos()
        }

        // In requirements mode the list is also stored in OrderManager. Chip clicks index into
        // that stored list, so positions must match the adapter items.
        if (orderManager.isRequirementsFeedbackEnabled()) {
            val requirements = getRequirementsForRating(rating)
            choiceAdapter.setItems(buildRequirementItems(requirements))
            orderManager.setRequirements(requirements, true)
        } else {
            choiceAdapter.setItems(buildChoiceItems(getChoicesForRating(rating)))
        }

        previousRating = ratingValue

        // Only the 3-star list lets the user pick several chips at once.
        choiceAdapter.isMultiSelect(rating == 3)
        choiceAdapter.notifyDataSetChanged()

        // Passes the rounded field value, not the parameter. setupChoiceList compares this stored
        // value with the current rating to decide whether to reuse the stored requirements.
        OrderManager.getInstance().setFeedbackRating(this.rating)
    }
    
    /**
     * Nudges the chip row so that a partly visible item shows there is more to scroll. For
     * example, with screen 1080, item 300 and margin 16: i=4 gives 1080-1232=-152, and 152 > 150
     * stops the loop, so the row scrolls by 150. If eight items still fit, subLength stays
     * non-negative and nothing scrolls.
     */
    private fun scrollChoicesToFit() {
        val itemWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val margin = resources.getDimension(R.dimen.small_margin).toInt()

        val displayWidth = DisplayUtils.getScreenWidth()
        var subLength = 0

        // Finds the first item count that overflows the screen by more than half an item
        for (i in 1..8) {
            subLength = displayWidth - (itemWidth * i + margin * 2)

            if (subLength < 0) {
                val subLengthAbs = abs(subLength)
                if (subLengthAbs > itemWidth * 0.5) {
                    break
                }
            }
        }
        if (subLength < 0) {
            if (abs(subLength) > itemWidth * 0.5) {
                subLength = (itemWidth * 0.5).toInt()
            } else {
                subLength = abs(subLength)
            }
            // Looper.myLooper() must not be null, so this has to run on a thread with a looper,
            // such as the UI thread. The 100 ms delay lets the list settle before scrolling.
            Handler(Looper.myLooper()!!).postDelayed({
                choiceRecyclerView.smoothScrollBy(subLength, 0)
            }, 100L)
        }
    }
    
    /**
     * Grows or shrinks the view by scale. A ViewPropertyAnimator starts without an explicit
     * start(). When hiding, the view becomes GONE only after the shrink ends.
     */
    private fun animateButtonVisibility(view: View, visible: Boolean) {
        if (visible) {
            view.visibility = View.VISIBLE
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250)
        } else {
            view.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250).withEndAction {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Sets the label, text colour and heart icon to the "done" look when the crew is a favourite,
     * and to the plain look otherwise.
     */
    private fun updateFavoriteButton() {
        val context = context

        if (favoriteKind == CREW_KIND_FAVORITE) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            context?.let { universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.accent)) }

            BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)?.apply {
                val drawable = sizeDrawable(this)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
        } else {
            BitmapUtils.getDrawable(R.drawable.ic_favorite_list)?.apply {
                val drawable = sizeDrawable(this)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
            context?.let { universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.toolbar_title_text_color)) }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Blacklist counterpart of updateFavoriteButton, keyed on the blocked kind.
     */
    private fun updateBlackButton() {
        val context = context

        if (favoriteKind == CREW_KIND_BLOCKED) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            context?.let { universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.accent)) }

            BitmapUtils.getDrawable(R.drawable.ic_black_list_done)?.apply {
                val drawable = sizeDrawable(this)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
        } else {
            BitmapUtils.getDrawable(R.drawable.ic_black_list)?.apply {
                val drawable = sizeDrawable(this)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            context?.let { universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.toolbar_title_text_color)) }
        }
    }

    /**
     * Tiled progress drawable used while a rating is being set or is set.
     */
    private fun setRatingActiveDrawable() {
        context?.apply {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(this, R.drawable.selected_rating_bar))
        }
    }

    private fun setRatingInactiveDrawable() {
        context?.apply {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(this, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * Starts collapsed at scale 0 and GONE so that animateButtonVisibility can grow it.
     */
    private fun setupUniversalButton() {
        universalButtonTextView.scaleX = 0.0f
        universalButtonTextView.scaleY = 0.0f
        universalButtonTextView.visibility = View.GONE

        universalButtonTextView.setOnClickListener { v ->
            if (!feedbackWasSent) {
                // The tag holds the rating set by onRatingSelected or setupChoiceList. Tags 0 and
                // 3 match no branch, so a click does nothing.
                val tag = v.tag
                if (tag != null) {
                    // A tag that is not a number is reported and the click is dropped.
                    val number = try { Integer.parseInt(tag.toString()) } catch (e: NumberFormatException) {
                        ErrorReporter.getInstance().report(e)
                        return@setOnClickListener
                    }

                    when(number) {
                        // Adding a favourite asks for confirmation first, but removing one toggles
                        // straight away. The blacklist branch below works the same way.
                        5,4 -> if (favoriteKind != CREW_KIND_FAVORITE) {
                            showAddDriverToWhiteDialog()
                        } else {
                            toggleFavouriteStatus()
                        }

                        2,1 -> if (favoriteKind != CREW_KIND_BLOCKED) {
                            showAddDriverToBlackDialog()
                        } else {
                            toggleBlackStatus()
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog needs an AppCompatActivity context for its fragment manager. With any other
     * context nothing is shown and the status stays unchanged.
     */
    private fun showAddDriverToWhiteDialog() {
        val dialog = ConfirmDialog().also {
            it.setListener { toggleFavouriteStatus() }
        }

        val activity = context
        if (activity is AppCompatActivity) {
            dialog.show(activity.supportFragmentManager, ADD_DRIVER_TO_WHITE_DIALOG_TAG)
        }
    }

    private fun showAddDriverToBlackDialog() {
        val dialog = AddDriverToBlacklistDialog().also {
            it.setListener { toggleBlackStatus() }
        }

        val activity = context
        if (activity is AppCompatActivity) {
            dialog.show(activity.supportFragmentManager, ADD_DRIVER_TO_BLACK_DIALOG_TAG)
        }
    }
    
    /**
     * Builds the chip list from the stored rating. In requirements mode it reuses OrderManager's
     * stored requirements when they belong to the same rating, and otherwise recomputes and stores
     * them. In options mode a rating of 0 always leaves the list invisible.
     */
    private fun setupChoiceList() {
        val orderManager = OrderManager.getInstance()

        val hasNotifications = orderManager.isRequirementsFeedbackEnabled()

        var requirementsEmpty: Boolean

        val items = if (hasNotifications) {
            var requirements = orderManager.getRequirements(true)

            if (orderManager.getFeedbackRating() != rating || requirements == null) {
                requirements = getRequirementsForRating(rating)
            }
            
            requirementsEmpty = requirements.isEmpty()

            orderManager.setRequirements(requirements, true)
            buildRequirementItems(requirements)
        } else {
            val routes = getChoicesForRating(rating)

            requirementsEmpty = routes.isEmpty() || rating == 0

            buildChoiceItems(routes)
        }

        choiceAdapter.setItems(items)

        universalButtonTextView.tag = rating
        choiceRecyclerView.setAdapter(choiceAdapter)
        
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        choiceRecyclerView.setLayoutManager(layoutManager)

        choiceRecyclerView.visibility = if (requirementsEmpty) View.INVISIBLE else View.VISIBLE
        choiceAdapter.isMultiSelect(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        
        // A chip click toggles its selection in OrderManager and rebuilds every item from that
        // state, so the adapter always mirrors OrderManager. Positions out of range, or a null
        // requirement, are ignored.
        choiceAdapter.setOnItemClickListener { position ->
            if (!feedbackWasSent) {
                choiceAdapter.setItems(if (orderManager.isRequirementsFeedbackEnabled()) {
                    val requirements = orderManager.getRequirements(true)

                    if (requirements == null || requirements.size <= position) {
                        return@setOnItemClickListener
                    }

                    val req = requirements[position] ?: return@setOnItemClickListener

                    // Changes the stored requirement object in place, then passes it to
                    // OrderManager.
                    req.isSelectedFeedback = !req.isSelectedFeedback

                    orderManager.updateRequirementFeedback(req, true)
                    buildRequirementItems(requirements)
                } else {
                    val items = choiceAdapter.getItems()

                    if (items == null || items.size <= position) {
                        return@setOnItemClickListener
                    }

                    val item = items[position]

                    // Options are matched by the chip's title, which buildChoiceItems fills with
                    // the option's id.
                    val option = OrderOption(item.getTitle())

                    if (orderManager.hasOption(option, true)) {
                        option.setSelected(false)
                        orderManager.removeOption(option, true)
                    } else {
                        option.setSelected(true)
                        orderManager.addOption(option, true)
                    }

                    buildChoiceItems(getChoicesForRating(ratingValue))
                })

                choiceAdapter.notifyDataSetChanged()
            }
        }

        // While no rating has been chosen, a drag is taken by this listener, whose touch handling
        // does nothing, so the row cannot be scrolled by dragging.
        choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
                 rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && !choiceTouched
        })
    }

    /**
     * A null handler leaves the link clickable, but the click does nothing; the next two setters
     * behave the same way.
     */
    fun setCommentClickHandler(handler: (() -> Unit)?) {
        commentLink.clickable.setOnClickListener { handler?.invoke() }
    }

    fun setSendClickHandler(handler: (() -> Unit)?) {
        sendCommentView.setOnClickListener { handler?.invoke() }
    }

    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        addPhotoTextView.setOnClickListener { handler?.invoke() }
    }

    private fun loadFavoriteKind() {
        // Reads the same value as resetFavoriteKind, with "usual" as the fallback.
        favoriteKind = historyItem?.assignedCrew?.listType ?: CREW_KIND_USUAL
    }

    /**
     * Resets the comment link, photo link and send button to their default texts; setCommentTitle
     * can later replace the title.
     */
    private fun updateFeedbackTexts() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment))
        
        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }
    
    private fun showPhotos() {
        // Photo controls appear only when OrderManager reports cashless enabled. Otherwise their
        // current visibility is kept.
        if (OrderManager.getInstance().isCashlessEnabled) {
            addPhotoTextView.visibility = View.VISIBLE
            selectedPhotosRecycler.visibility = View.VISIBLE
        }
    }
    
    private fun hidePhotoViews() {
        addPhotoTextView.visibility = View.GONE
        selectedPhotosRecycler.visibility = View.GONE
    }
    
    /**
     * Uses the crew type from the history item's details when present, and the current crew type
     * otherwise. Returns an empty list when the manager has no requirements for it, and keeps only
     * non-null requirements marked for this rating.
     */
    private fun getRequirementsForRating(rating: Int): List<Requirement> {
        val details = historyItem?.historyItemDetails
        val crewType: CrewType? = if (details != null) {
            CrewTypeManager.getInstance().getCrewTypeById(details.crewTypeId)
        } else {
            CrewTypeManager.getInstance().currentCrewType
        }

        val reqs = RequirementsManager.getInstance().getRequirementsForCrewType(crewType) ?: return mutableListOf()
        
        val newList = mutableListOf<Requirement>()
        
        val ratingType = Requirement.Rating.fromInteger(rating)
        
        reqs.forEach { req ->
            if (req != null && req.isUseAttrForRating(ratingType)) {
                newList.add(req)
            }
        }
        
        return newList
    }
    
    /**
     * Maps each known choice title resource to its good or bad icon. Any other id gives 0.
     */
    private fun getChoiceIconRes(titleRes: Int): Int =
        when(titleRes) {
            R.string.finish_order_choice_0_good_msg -> R.drawable.ic_good_driving
            R.string.finish_order_choice_0_bad_msg -> R.drawable.ic_bad_driving

            R.string.finish_order_choice_1_good_msg -> R.drawable.ic_good_driver
            R.string.finish_order_choice_1_bad_msg -> R.drawable.ic_bad_driver

            R.string.finish_order_choice_2_good_msg -> R.drawable.ic_good_salon
            R.string.finish_order_choice_2_bad_msg -> R.drawable.ic_bad_salon

            R.string.finish_order_choice_3_good_msg -> R.drawable.ic_good_music
            R.string.finish_order_choice_3_bad_msg -> R.drawable.ic_bad_music
            else -> 0
        }

    /**
     * Null input gives null items. Each option is marked selected when OrderManager's current
     * option list contains it.
     */
    private fun buildChoiceItems(orderCrewList: List<OrderOption>?): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (orderCrewList != null) {
            val selItems = OrderManager.getInstance().getOptions(true)

            return orderCrewList.map {
                FinishOrderChoiceAdapter.ChoiceItem(getChoiceIconRes(it.id), it.id).apply {
                    setSelected(selItems?.contains(it) == true)
                }
            }
        } else {
            return null
        }
    }

    /**
     * Selection comes from each requirement's own isSelectedFeedback flag, so the chips reflect
     * whatever the click handler toggled.
     */
    private fun buildRequirementItems(requirements: List<Requirement>?) =
        requirements?.map {
            FinishOrderChoiceAdapter.ChoiceItem(
                Requirement.getImageForFeedback(it),
                it.name
            ).apply {
                setSelected(it.isSelectedFeedback)
            }
        }

    /**
     * Ratings 0–2 use the driver options, 3 uses all options, and 4–5 use the order options.
     * Anything else, such as the starting -1, gives an empty list.
     */
    private fun getChoicesForRating(rating: Int): List<OrderOption> =
        when {
            rating == 0 ||
                    rating == 1 ||
                    rating == 2 -> OrderManager.getInstance().getDriverOptions()

            rating == 3 -> OrderManager.getInstance().getAllOptions()

            rating == 4 ||
                    rating == 5 -> OrderManager.getInstance().getOrderOptions()

            else -> mutableListOf()
        } 
            
    /**
     * Returns the cached paths that are not in newPaths, skipping empty ones. For example, cache
     * [a, b, c] and new [b] give [a, c]. The result is empty when either list is null or empty.
     */
    private fun filterNewSelectedImages(newPaths: List<String>?): List<String> {
        val selectedImages = ArrayList<String>()
        
        val cachePaths = ImageCache.getInstance().imagePaths

        if (newPaths != null && newPaths.isNotEmpty() && cachePaths != null && cachePaths.isNotEmpty()) {
            cachePaths.forEach {
                if (it.isNotEmpty() && !newPaths.contains(it)) {
                    selectedImages.add(it)
                }
            }
        }
        return selectedImages        
    }

    /**
     * Pairs each filtered name with the cached path at the same index. This happens only when both
     * lists have the same length; otherwise the result is empty. Pairs with an empty name or path
     * are dropped.
     */
    private fun getFilesAdapterData(): MutableList<Pair<String, String>> {
        val filePaths = ImageCache.getInstance().filterImagePaths()
        val uris = ImageCache.getInstance().imagePaths
        
        val out = mutableListOf<Pair<String, String>>()
        
        if (filePaths != null && uris != null && filePaths.size == uris.size) {
            for (i in uris.indices) {
                val fileName = filePaths[i]
                val filePath = uris[i]
                
                if (fileName.isNotEmpty() && filePath.isNotEmpty()) {
                    out.add(Pair(fileName, filePath))
                }
            }
        }
        return out
    }
    
    /**
     * Creates a fresh adapter on every call. The layout stacks from the end and scrolls to the
     * last item, so the newest photo is the one in view.
     */
    private fun setupPhotosList() {
        val data = getFilesAdapterData()
        
        photosAdapter = PhotosAdapter().also {
            it.setFiles(data)
        }

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).also {
            it.setStackFromEnd(true)
        }

        selectedPhotosRecycler.setAdapter(photosAdapter)
        selectedPhotosRecycler.setLayoutManager(layoutManager)

        photosAdapter.setListener(this)
        photosAdapter.notifyDataSetChanged()
        selectedPhotosRecycler.scrollToPosition(data.size - 1)
    }
    
    override fun onPhotoRemoved(index: Int) {
        val uris = ImageCache.getInstance().imagePaths

        // Indexes past the end of the cached paths are ignored.
        if (index < uris.size) {
            ImageCache.getInstance().removeImagePath(index)

            val filePaths = ImageCache.getInstance().filterImagePaths()

            // The adapter is refilled from the cache before the removal is announced, so the
            // animated positions match the new data.
            photosAdapter.setFiles(getFilesAdapterData())
            photosAdapter.notifyItemRemoved(index)
            photosAdapter.notifyItemRangeChanged(index, filePaths.size)
        }
    }
    
    /**
     * Passes the path to showImageClickHandler only when the index is in range, the path is not
     * empty, and the file exists and is readable.
     */
    override fun onPhotoClicked(index: Int) {
        val uris = ImageCache.getInstance().imagePaths

        if (index >= uris.size) {
            return
        }

        val path = uris[index]

        if (path.isEmpty()) {
            return
        }

        val file = File(path)

        if (!file.exists() || !file.canRead()) {
            return
        }

        showImageClickHandler?.invoke(path)
    }

    fun setSendFiles(files: List<String>?) {
        photosAdapter.setFilePaths(files)
    }

    /**
     * Refills the adapter from the cache, then appends the cached paths that are not in newPaths.
     * The scroll to the last cached entry is delayed 500 ms so it runs after the list has laid
     * out.
     */
    fun updateSelectedFiles(newPaths: List<String>?) {
        val data = getFilesAdapterData()
        photosAdapter.setFiles(data)
        photosAdapter.appendFiles(filterNewSelectedImages(newPaths))
        photosAdapter.notifyDataSetChanged()

        android.os.Handler(Looper.getMainLooper()).postDelayed(
            {
                if (data.isNotEmpty()) {
                    selectedPhotosRecycler.smoothScrollToPosition(data.size - 1)
                }
            }, 500L)
    }

    /**
     * Sets bounds from dimensions and returns the same drawable, or null. For example, with
     * extra_medium_margin 24 px and small_margin 8 px the bounds are (0, 8, 24, 31), because 24 ×
     * 1.3 = 31.2 truncates to 31.
     */
    private fun sizeDrawable(drawable: Drawable?) =
        drawable?.apply {
            val height = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            val width = resources.getDimension(R.dimen.small_margin)
                .toInt()
            val margin = (height.toDouble() * 1.3f).toInt()

            setBounds(0, width, height, margin)
        }

    /**
     * Flips between favourite and usual and refreshes the button. A blocked crew becomes a
     * favourite.
     */
    private fun toggleFavouriteStatus() {
        favoriteKind = if (favoriteKind == CREW_KIND_FAVORITE) {
            CREW_KIND_USUAL
        } else {
            CREW_KIND_FAVORITE
        }

        updateFavoriteButton()
    }

    /**
     * Flips between blocked and usual and refreshes the button. A favourite crew becomes blocked.
     */
    private fun toggleBlackStatus() {
        favoriteKind = if (favoriteKind == CREW_KIND_BLOCKED) {
            CREW_KIND_USUAL
        } else {
            CREW_KIND_BLOCKED
        }

        updateBlackButton()
    }
    
    companion object {
        /**
         * favoriteKind values; historyItem's crew list type is compared directly against these
         * strings.
         */
        private const val CREW_KIND_USUAL = "usual"
        private const val CREW_KIND_FAVORITE = "favourite"
        private const val CREW_KIND_BLOCKED = "black"

        private const val ADD_DRIVER_TO_WHITE_DIALOG_TAG = "ADD_DRIVER_TO_WHITE_DIALOG_TAG"
        private const val ADD_DRIVER_TO_BLACK_DIALOG_TAG = "ADD_DRIVER_TO_BLACK_DIALOG_TAG"
    }
}
