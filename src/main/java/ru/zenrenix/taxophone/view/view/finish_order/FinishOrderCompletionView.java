/*
 * Drives the screen shown after a ride ends. The rider gives a star rating, toggles feedback
 * choices or requirements, writes a comment, moves the driver to the favourite or black list,
 * attaches photos and can pay a tip. The constructor builds and wires every child view through
 * init, but the rating listener and footer button are only attached when the statistics view calls
 * onContentReady, so no rating can be sent before that. The footer button sends the feedback
 * through OrderManager and then uploads each photo in turn, saving progress so a failed upload can
 * be retried without repeating finished steps. The fields rating, crewListType, commentText,
 * feedbackSent and sentPhotos, together with the photo paths held by ImageCache, carry the state
 * between these steps, and displayMode records which of the finish, comment or award layouts is
 * showing.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import clientinfo.ClientInfoProvider;

import config.AppConfig;

import crew.Crew;

import app.crew.CrewTypeManager;

import app.dialogs.AddDriverToBlacklistDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.SendFeedbackErrorDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.util.DisplayUtils;

import listeners.DragListener;

import logging.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import schedulers.MainScheduler;

import app.order2.OrderOption;
import app.order2.Order;

import app.order.OrderManager;

import app.payment.PaymentManager;

import app.imagecache.ImageCache;

import io.reactivex.Observable;

import io.reactivex.ObservableSource;

import requirements.RequirementsManager;

import requirementvalues.RequirementValue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.DragHandler;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFilesAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

import schedulers.IoScheduler;

import style.ButtonBackgroundType;

/**
 * One view receives the callbacks from the award list, the selected-photos adapter, the drag
 * handler and the statistics view, so every user action on this screen ends up in one of the
 * methods below.
 */
public class FinishOrderCompletionView extends BaseOverScrollView implements AwardView.AwardListener,
    SelectedFilesAdapter.SelectedFileListener,
    DragListener, NewOrderStatisticsView.OrderStatisticsListener {

    // Идентификатор привязанной карты
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    /**
     * Views that make up the finish layout. They are faded out when the comment or award layout
     * opens and faded back in by showFinishMode; the award link is only in the list when
     * isAwardAvailable returned true during init.
     */
    private List<View> finishViews;
    /**
     * The top bar and the comment field, shown together in comment mode and hidden together by
     * hideCommentView.
     */
    private List<View> commentViews;
    // Тип списка водителя: "favourite", "usual" или "black"
    private String crewListType;
    /**
     * Comment sent with the feedback. The text watcher keeps it trimmed while typing, and
     * onFooterButtonClick copies the raw field text into it when the rider leaves comment mode.
     */
    private String commentText;
    /**
     * Set once the rider changes the rating in list mode. If it is still false when
     * setupRatingListener runs, the default hint text is shown under the bar.
     */
    private boolean ratingChangedByUser;
    private FinishOrderCompletionListener listener;
    /**
     * Starts false, so the choice list swallows drag scrolls until the first rating is picked;
     * each branch of onRatingSelected sets it true.
     */
    private boolean choiceScrollEnabled;
    private SelectedFilesAdapter filesAdapter;
    private DragHandler dragHandler;
    // Отзыв по заказу уже отправлен
    private boolean feedbackSent;
    /**
     * The handler and runnable post onViewReady one second after attach and are kept so
     * onDetachedFromWindow can cancel that post.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    private int uploadIndex;

    private NewOrderStatisticsView statisticsView;
    private RatingBar ratingBar;
    private TextView ratingCommentText;
    private FooterButtonView footerButton;
    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    private LinkToOtherOptionView commentLink;
    private LinkToOtherOptionView awardLink;
    private EditText commentEdit;
    private TopBarView topBar;
    private AwardView awardView;
    private View progressBackground;
    private ProgressBar progressBar;
    private TextView universalButton;
    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private View statisticsBackground;
    private View feedbackSendBackground;
    private ProgressBar feedbackSendProgress;
    private TextView feedbackSendTitle;
    private TextView feedbackSendMessage;

    /**
     * Whole-star rating from 0 to 5, taken from the bar after Math.ceil. It also picks which
     * choices or requirements are listed and whether a comment is required.
     */
    private int rating = 0;
    /**
     * Read by onFooterButtonClick to choose between sending feedback, leaving comment mode and
     * paying a tip.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;
    /**
     * Holds the feedback and upload streams so they are disposed when the view leaves the window.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    // Для определения изменения рейтинга необходимо сохранять предыдущее и текущее значение.
    private int previousRating = -1;
    /**
     * Both start at -1, meaning no rating picked yet. onRatingSelected compares the new value with
     * previousRating to decide whether to clear the picked options, then copies currentRating into
     * previousRating.
     */
    private int currentRating = -1;

    /**
     * Paths uploaded by uploadPhoto. They are persisted and skipped when photos are resent.
     */
    private final List<String> sentPhotos = new ArrayList<>();
    /**
     * Paths shown as newly added in the photo list. updatePhotos rebuilds it from getPhotosExcept,
     * and it is saved with the other two lists by savePhotoList.
     */
    private final List<String> addedPhotos = new ArrayList<>();
    /**
     * Number given to the next uploaded photo. It rises only after a photo is accepted by the
     * server, and restorePhotos restarts it after the saved sent count.
     */
    private int photoCounter = 1;
    private final boolean dragDisabled;

    public FinishOrderCompletionView(Context context) {
        super(context);
        dragDisabled = false;
        init();
    }

    /**
     * Any list type other than favourite becomes favourite, and favourite goes back to usual; the
     * button is then redrawn to match.
     */
    private void toggleFavourite() {
        if (!crewListType.equals("favourite")) {
            crewListType = "favourite";
        } else {
            crewListType = "usual";
        }
        updateFavouriteButton();
    }

    /**
     * Only when statistics drag is enabled. Touches on the handle are wrapped with the summary's
     * current bounds and passed to DragHandler, and returning true keeps them from reaching other
     * views.
     */
    private void setupDraggableTouch() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            statisticsView.getDraggableView().setOnTouchListener((view, event) -> {
                if (isDragAllowed() && event != null) {
                    dragHandler.handleTouch(createTouchData(event));
                }
                return true;
            });
        }
    }

    /**
     * Server setting picks the flow: requirements feedback sends the selected requirements with
     * the rating, otherwise the rating goes with a comment text that includes the titles of the
     * picked choices.
     */
    private void sendFeedback() {
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            sendRequirementsFeedback();
        } else {
            sendChoicesFeedback();
        }
    }

    /**
     * Tapping the dim background collapses the summary: the detail view's height animates from its
     * current value to the minimum size over 150 ms while the background fades to 0. At the end
     * the fixed height is reset and onCollapsed hides the background and marks the summary
     * collapsed.
     */
    private void setupStatisticsBackgroundClick() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            statisticsBackground.setOnClickListener(view -> {
                AnimatorTask heightTask = AnimationUtils.createAnimatorTask(statisticsView.getDetailView(),
                    AnimationUtils.AnimatedProperty.HEIGHT, statisticsView.getDetailView().getHeight(),
                    statisticsView.getMinSize(), 150);
                heightTask.setOnEndCallback(() -> {
                    AnimationUtils.resetHeight(statisticsView.getDetailView());
                    onCollapsed();
                });
                AnimatorTask alphaTask = AnimationUtils.createAnimatorTask(statisticsBackground,
                    AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
                heightTask.start();
                alphaTask.start();
            });
        }
    }

    /**
     * Controls stay disabled and the sending overlay shows until the stream ends in either
     * handler, which both enable the controls and hide the overlay again.
     */
    private void sendRequirementsFeedback() {
        setControlsEnabled(false);
        showFeedbackSending();
        // After the feedback has been accepted, a second press only uploads photos not yet in
        // sentPhotos; if there are none the screen finishes without another request.
        if (feedbackSent) {
            if (hasPhotosToRepeat()) {
                resendPhotos();
                return;
            }
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        // The chosen list type is written onto the order's crew object before the request, and
        // black or favourite each log their own analytics event.
        if (getAvailableCrew() != null) {
            getAvailableCrew().setListType(crewListType);
        }
        if (crewListType.equals("black")) {
            Analytics.instance().onAddToBlackList();
            logAddToBlackList();
        }
        if (crewListType.equals("favourite")) {
            Analytics.instance().onAddToFavourite();
            logAddToFavourite();
        }
        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        Analytics.instance().setRating(rating);
        ImageCache photoManager = ImageCache.getInstance();
        // The sent list is emptied and saved before the request, so any photos recorded later are
        // from this attempt only.
        sentPhotos.clear();
        savePhotoList();
        // Feedback is sent first and photos are only uploaded after the server accepts it. The
        // whole chain runs on the io scheduler and the result comes back on the main thread. The
        // list emitted on success is not used, since sentPhotos is cleared and the flow finishes.
        Disposable disposable = getFeedbackRequest().flatMap(success -> uploadPhotosAfterFeedback(photoManager, success))
            .subscribeOn(IoScheduler.io()).observeOn(MainScheduler.mainThread())
            .subscribe(list -> {
                sentPhotos.clear();
                setControlsEnabled(true);
                hideFeedbackSending();
                showMessage(R.string.finish_order_send_feedback_success);
                if (listener != null) {
                    listener.onFinished();
                }
            }, error -> {
                // A failure in either step reports the error and offers a retry. Because
                // feedbackSent is already true when only a photo failed, the retry dialog then
                // resends photos rather than the feedback.
                setControlsEnabled(true);
                hideFeedbackSending();
                ErrorReporter.getInstance().report(error);
                showFeedbackErrorDialog();
                // Lets the adapter mark the photos that were uploaded before the
                // failure.
                filesAdapter.setExistingFiles(sentPhotos);
                // An empty exclusion list makes getPhotosExcept return nothing, so this call
                // clears addedPhotos and refreshes the list from ImageCache.
                updatePhotos(new ArrayList<>());
                showAddPhoto();
            });
        subscriptions.add(disposable);
    }

    private void setupStatisticsTouch() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            statisticsView.setOnTouchListener((view, event) -> {
                if (isDragAllowed() && event != null) {
                    statisticsView.getDraggableView().dispatchTouchEvent(event);
                }
                return true;
            });
        }
    }

    /**
     * Same flow as sendRequirementsFeedback, but the rating and the comment built by
     * getCommentText are sent with sendQuickRating, and sentPhotos is not cleared before the
     * request.
     */
    private void sendChoicesFeedback() {
        setControlsEnabled(false);
        showFeedbackSending();
        if (feedbackSent) {
            if (hasPhotosToRepeat()) {
                resendPhotos();
                return;
            }
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        if (getAvailableCrew() != null) {
            getAvailableCrew().setListType(crewListType);
        }
        if (crewListType.equals("black")) {
            Analytics.instance().onAddToBlackList();
            logAddToBlackList();
        }
        if (crewListType.equals("favourite")) {
            Analytics.instance().onAddToFavourite();
            logAddToFavourite();
        }
        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        Analytics.instance().setRating(rating);
        ImageCache photoManager = ImageCache.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        savePhotoList();
        // sendQuickRating gives a single result, which is turned into an Observable so the same
        // photo upload step can follow it.
        Disposable disposable = orderManager.sendQuickRating(rating, getCommentText()).toObservable()
            .flatMap(success -> uploadPhotosAfterFeedback(photoManager, success))
            .subscribeOn(IoScheduler.io()).observeOn(MainScheduler.mainThread())
            .subscribe(list -> {
                sentPhotos.clear();
                setControlsEnabled(true);
                hideFeedbackSending();
                showMessage(R.string.finish_order_send_feedback_success);
                if (listener != null) {
                    listener.onFinished();
                }
            }, error -> {
                setControlsEnabled(true);
                hideFeedbackSending();
                ErrorReporter.getInstance().report(error);
                showFeedbackErrorDialog();
                filesAdapter.setExistingFiles(sentPhotos);
                updatePhotos(new ArrayList<>());
                showAddPhoto();
            });
        subscriptions.add(disposable);
    }

    /**
     * Called with the feedback result. On true every path in ImageCache is uploaded in order, and
     * the list is saved after each one, so a failure part way leaves the earlier photos recorded
     * as sent.
     */
    private ObservableSource<List<String>> uploadPhotosAfterFeedback(ImageCache photoManager, Boolean success) {
        if (success) {
            // Set before the uploads start, so a later retry skips the feedback request even if a
            // photo upload fails.
            feedbackSent = true;
            return Observable.fromIterable(photoManager.getImagePaths()).subscribeOn(IoScheduler.io())
                .map(path -> uploadPhoto(path)).doOnNext(path -> savePhotoList()).toList().toObservable();
        }
        // A false result becomes an error, so the subscriber's error handler shows the retry
        // dialog instead of finishing.
        return Observable.error(new Exception("feedback_error"));
    }

    /**
     * Always true, so the touch handlers only check that the event is not null.
     */
    private boolean isDragAllowed() {
        return true;
    }

    /**
     * Runs on the io scheduler inside the upload streams. Each path is recorded in sentPhotos
     * once, after the upload succeeds.
     */
    private String uploadPhoto(String path) throws IOException {
        // Loads the bitmap at full size when the file is under the size limit and compressed
        // otherwise, turns it into a string, frees the bitmap and sends it with
        // sendRatingBlocking. A path whose bitmap is null or whose string is empty makes no
        // request and does not advance photoCounter, but is still recorded in sentPhotos.
        Order order = OrderManager.getInstance().getCurrentOrder();
        ImageCache photoManager = ImageCache.getInstance();
        double maxFileSize = photoManager.getMaxImageSizeInMb();
        double fileSize = photoManager.getFileSizeInMb(path);
        String encoded = null;
        Bitmap bitmap;
        // For example, with a 5 MB limit a 3.2 MB file is loaded as is and a 7 MB file goes
        // through loadCompressedBitmap.
        if (fileSize < maxFileSize) {
            bitmap = photoManager.loadBitmap(path);
        } else {
            bitmap = photoManager.loadCompressedBitmap(path);
        }
        if (bitmap != null) {
            encoded = ImageCache.getInstance().bitmapToString(bitmap);
            bitmap.recycle();
        }
        if (encoded != null && !encoded.isEmpty()) {
            // Photos are numbered 1, 2, 3 and so on by photoCounter. With no current order the id
            // sent is 0. A false result throws IOException, which fails the whole upload stream.
            if (!OrderManager.getInstance().sendRatingBlocking(photoCounter, encoded, order != null ? order.getOrderId() : 0L)) {
                throw new IOException("feedback_photo_error");
            }
            photoCounter++;
        }
        // The check keeps a path from being listed twice when the same photo is uploaded again on
        // a retry.
        if (!sentPhotos.contains(path)) {
            sentPhotos.add(path);
        }
        return path;
    }

    /**
     * The tip link is offered only when the award view has a tips requirement, an order exists,
     * the order's crew group is allowed and the client info has tips enabled; a missing piece at
     * any step returns false.
     */
    private boolean isAwardAvailable() {
        Requirement tips;
        if (awardView != null) {
            tips = awardView.getTips();
        } else {
            tips = null;
        }
        if (tips == null) {
            return false;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        int crewGroupId = order.getCrewGroupId();
        List<Integer> crewGroups = tips.getCrewGroups();
        // A null or empty crew group list allows every group. Otherwise the loop stops at the
        // first match, and reaching the end means the order's group is not listed.
        if (crewGroups != null && !crewGroups.isEmpty()) {
            int size = crewGroups.size();
            int i;
            for (i = 0; i < size && crewGroups.get(i) != crewGroupId; i++) {}
            if (i >= size) {
                return false;
            }
        }
        // Client info is the last check, so tips also depend on a per-client flag beyond the
        // order's data.
        ClientInfo info = ClientInfoProvider.instance().getClientPrivelegeInfo();
        if (info == null) {
            return false;
        }
        return info.isTipsEnabled();
    }

    /**
     * Yes in the keep-in-favourites dialog keeps the driver as favourite, then continues like
     * finishOrder: it asks for a comment when one is required, otherwise it sends.
     */
    private void onKeepInFavouritesClick(DialogInterface dialog, int which) {
        crewListType = "favourite";
        dialog.dismiss();
        // The callback given to requestComment opens comment mode by clicking the comment link, so
        // the rider can write the comment before sending again.
        if (needCommentRequest()) {
            if (listener != null) {
                listener.requestComment(() -> commentLink.getClickable().performClick());
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * Redraws the shared action button in its favourite-done or favourite-add state, with text
     * colour, icon and label to match crewListType.
     */
    private void updateFavouriteButton() {
        if (crewListType.equals("favourite")) {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done,
                R.color.favorite_heart_color);
            if (drawable != null) {
                Drawable sized = applyIconBounds(drawable);
                universalButton.setCompoundDrawables(null, sized, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (drawable != null) {
                Drawable sized = applyIconBounds(drawable);
                universalButton.setCompoundDrawables(null, sized, null, null);
            }
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Builds an adapter item for each non-null option, using the option id as both the title and
     * the key for getChoiceIcon. A null list gives null rather than an empty list.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> toChoiceItems(List<OrderOption> choices) {
        if (choices != null) {
            List<OrderOption> selectedChoices = OrderManager.getInstance().getOptions(false);
            List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
            for (OrderOption choice : choices) {
                if (choice != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(
                        getChoiceIcon(choice.getId()), choice.getId());
                    // An item shows as picked if the manager's current options contain it or the
                    // option itself carries the selected flag.
                    item.setSelected(selectedChoices != null && selectedChoices.contains(choice) || choice.isSelected());
                    items.add(item);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * Same as updateFavouriteButton but for the black list; the done icon is not tinted here.
     */
    private void updateBlackListButton() {
        if (crewListType.equals("black")) {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);
            if (drawable != null) {
                Drawable sized = applyIconBounds(drawable);
                universalButton.setCompoundDrawables(null, sized, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list);
            if (drawable != null) {
                Drawable sized = applyIconBounds(drawable);
                universalButton.setCompoundDrawables(null, sized, null, null);
            }
            universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * Items in requirements mode take their image from Requirement.getImageForFeedback, their
     * title from the requirement name and their picked state from isSelectedFeedback.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> requirementsToChoiceItems(List<Requirement> requirements) {
        if (requirements != null) {
            List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(
                        Requirement.getImageForFeedback(requirement), requirement.getName());
                    item.setSelected(requirement.isSelectedFeedback());
                    items.add(item);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * No in the keep-in-favourites dialog drops the driver to usual, unless the rider already put
     * the driver on the black list, which is kept.
     */
    private void onRemoveFromFavouritesClick(DialogInterface dialog, int which) {
        if (!"black".equals(crewListType)) {
            crewListType = "usual";
        }
        dialog.dismiss();
        if (needCommentRequest()) {
            if (listener != null) {
                listener.requestComment(() -> commentLink.getClickable().performClick());
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * Adds CommentInputFilter after the field's existing filters, so any length or other filters
     * set in the layout stay in force.
     */
    private void addCommentInputFilter() {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        filters.add(new CommentInputFilter());
        InputFilter[] filterArray = new InputFilter[filters.size()];
        filters.toArray(filterArray);
        commentEdit.setFilters(filterArray);
    }

    /**
     * The adapter is filled from ImageCache before being attached, and the horizontal list stacks
     * from the end and scrolls to the last photo so the newest one is in view.
     */
    private void setupFilesRecycler() {
        List<Pair<String, String>> filesAdapterData = getFilesAdapterData();
        filesAdapter = new SelectedFilesAdapter();
        filesAdapter.setFiles(filesAdapterData);
        selectedPhotosRecycler.setAdapter(filesAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // stackFromEnd lines short lists up against the end of the row, next to where new photos
        // appear.
        manager.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(manager);
        filesAdapter.setListener(this);
        filesAdapter.notifyDataSetChanged();
        selectedPhotosRecycler.scrollToPosition(filesAdapterData.size() - 1);
    }

    /**
     * Sets bounds before the drawable is used with setCompoundDrawables, which needs bounds. For
     * example a 24 px extra_medium_margin gives a box from x 0 to 24 and from the small_margin top
     * down to 31, since 24 times 1.3 is 31.2 and the cast drops the fraction.
     */
    private Drawable applyIconBounds(Drawable drawable) {
        if (drawable != null) {
            int size = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            drawable.setBounds(0, (int) getResources().getDimension(R.dimen.small_margin), size,
                (int) (size * 1.3));
            return drawable;
        }
        return null;
    }

    /**
     * Maps each of the eight choice title strings to its good or bad icon; any other id returns 0.
     */
    private int getChoiceIcon(int titleRes) {
        switch (titleRes) {
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            default:
                return 0;
        }
    }

    /**
     * Only changes the bar's look. Action down switches to the selected style, and action up with
     * no stars goes back to the unselected style. Returning false lets the RatingBar handle the
     * touch itself.
     */
    private void setupRatingTouch() {
        ratingBar.setOnTouchListener((view, event) -> {
            if (!feedbackSent) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (ratingBar.getRating() == 0.0F) {
                        setRatingUnselectedStyle();
                        return false;
                    }
                }
                setRatingSelectedStyle();
                return false;
            }
            // Once feedback is sent every touch is consumed here, so the rating can no longer
            // change.
            return true;
        });
    }

    /**
     * Reverses getCommentText for restored comments: a title there has its line breaks replaced by
     * spaces, so each known title is altered the same way before it is compared with the line. No
     * match returns 0.
     */
    private int getChoiceTitleRes(String title) {
        if (getContext().getString(R.string.finish_order_choice_0_good_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_0_good_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_1_good_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_1_good_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_2_good_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_2_good_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_3_good_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_3_good_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_0_bad_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_0_bad_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_1_bad_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_1_bad_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_2_bad_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_2_bad_msg;
        }
        if (getContext().getString(R.string.finish_order_choice_3_bad_msg)
            .replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_3_bad_msg;
        }
        return 0;
    }

    private void setRatingSelectedStyle() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    /**
     * Packs the event with the summary's draggable top, min and max sizes, the views to move and
     * the start position, TOP when expanded and BOTTOM when collapsed. Returns null when drag is
     * disabled or the summary is missing.
     */
    private DragHandler.TouchData createTouchData(MotionEvent event) {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            if (statisticsView != null) {
                return new DragHandler.TouchData(event, statisticsView.getDraggableTop(), statisticsView.getMinSize(),
                    statisticsView.getMaxSize(), statisticsView.getDetailView(), statisticsView.getDraggableView(),
                    statisticsBackground,
                    !statisticsView.isCollapsed() ? DragHandler.Position.TOP_POSITION : DragHandler.Position.BOTTOM_POSITION);
            }
        }
        return null;
    }

    /**
     * Shows the tip already given as a subtitle on the award link, formatted with the currency
     * pattern; 0 or less removes the subtitle.
     */
    private void updateAwardSubtitle() {
        double tipsAmount = getTipsAmount();
        if (awardView != null) {
            if (tipsAmount > 0.0) {
                String format = PaymentManager.getInstance().getCurrencyFormat();
                awardLink.setSubtitle(String.format(format, tipsAmount));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    /**
     * Ratings 0 to 2 list driver options, 3 lists all options, and 4 or 5 list order options; any
     * other value gives null.
     */
    private List<OrderOption> getChoicesForRating(int value) {
        if (value == 0 || value == 1 || value == 2) {
            return OrderManager.getInstance().getDriverOptions();
        }
        if (value == 3) {
            return OrderManager.getInstance().getAllOptions();
        }
        if (value == 4 || value == 5) {
            return OrderManager.getInstance().getOrderOptions();
        }
        return null;
    }

    private void setRatingUnselectedStyle() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    /**
     * Uses the order's crew type, or the default type when there is no order, and keeps the
     * requirements marked for use at this rating. Missing requirements give an empty list, never
     * null.
     */
    private List<Requirement> getRequirementsForRating(int value) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewType type = order != null ? CrewTypeManager.getInstance().getCrewTypeById(order.getCrewGroupId())
            : CrewTypeManager.getInstance().getDefaultCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(type);
        if (requirements == null) {
            return new ArrayList<>();
        }
        List<Requirement> result = new ArrayList<>();
        Requirement.Rating ratingValue = Requirement.Rating.fromInteger(value);
        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.isUseAttrForRating(ratingValue)) {
                result.add(requirement);
            }
        }
        return result;
    }

    private void logPaymentType() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            Analytics.instance().setPaymentType(options.getPaymentType());
        }
    }

    /**
     * Returns the selected paths that are not in the excluded list. An empty or null exclusion
     * list gives an empty result, not every photo.
     */
    private List<String> getPhotosExcept(List<String> excluded) {
        List<String> result = new ArrayList<>();
        List<String> selectedPhotos = ImageCache.getInstance().getImagePaths();
        if (excluded != null && !excluded.isEmpty() && selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (String path : selectedPhotos) {
                if (path != null && !path.isEmpty() && !excluded.contains(path)) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * The add-photo controls are only shown when photo attaching is enabled on the server;
     * hideAddPhoto has no such check.
     */
    private void showAddPhoto() {
        if (OrderManager.getInstance().isPhotoAttachEnabled()) {
            addPhotoButton.setVisibility(VISIBLE);
            selectedPhotosRecycler.setVisibility(VISIBLE);
        }
    }

    private void hideAddPhoto() {
        addPhotoButton.setVisibility(GONE);
        selectedPhotosRecycler.setVisibility(GONE);
    }

    /**
     * Confirming the dialog calls toggleBlackList; the dialog is shown through the host activity's
     * fragment manager, so the context must be an AppCompatActivity.
     */
    private void showBlackListDialog() {
        AddDriverToBlacklistDialog dialog = new AddDriverToBlacklistDialog();
        dialog.setListener(() -> toggleBlackList());
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
            "ADD_DRIVER_TO_BLACK_DIALOG_TAG");
    }

    private void hideFeedbackSending() {
        feedbackSendBackground.setVisibility(GONE);
        feedbackSendProgress.setVisibility(GONE);
        feedbackSendTitle.setVisibility(GONE);
        feedbackSendMessage.setVisibility(GONE);
    }

    private void showFavouritesDialog() {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setListener(() -> toggleFavourite());
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
            "ADD_DRIVER_TO_WHITE_DIALOG_TAG");
    }

    /**
     * findViews has to run first, since every later setup step uses the fields it fills.
     * setupFilesRecycler runs before restoreFeedback because restorePhotos writes into
     * filesAdapter.
     */
    private void init() {
        LayoutInflater.from(getContext())
            .inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingChangedByUser = false;
        findViews();
        setupUniversalButton();
        setupTopBar();
        setupChoiceRecycler();
        setRatingUnselectedStyle();
        initCrewListType();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouch();
        initFinishViews();
        initCommentViews();
        showFinishMode();
        setupAwardView();
        setupProgressBackground();
        updateAwardSubtitle();
        setupCommentWatcher();
        setupAddPhotoButton();
        setupFilesRecycler();
        setupDraggableTouch();
        setupStatisticsTouch();
        setupDragHandler();
        setupStatisticsBackgroundClick();
        restoreFeedback();
        addCommentInputFilter();
    }

    /**
     * Only opens when no tip has been given yet. Finish and comment views fade out over 200 ms,
     * the keyboard is hidden and the award view fades in; onAwardShown then sets the title, footer
     * text and AWARD mode.
     */
    private void showAwardMode() {
        if (getTipsAmount() == 0.0) {
            if (statisticsView.isShown()) {
                for (View view : finishViews) {
                    view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> {
                        view.setVisibility(INVISIBLE);
                        view.setAlpha(1.0F);
                    }).start();
                }
            }
            if (commentEdit.isShown()) {
                for (View view : commentViews) {
                    if (view != null) {
                        view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideCommentView(view)).start();
                    }
                }
                hideSoftKeyboard(commentEdit);
            }
            if (!awardView.isShown()) {
                awardView.setAlpha(0.0F);
                awardView.setVisibility(VISIBLE);
                awardView.animate().alpha(1.0F).setDuration(200L).withEndAction(() -> onAwardShown()).start();
                logTipsScreenEnter();
                awardView.setListElementsClickable(true);
            }
        }
    }

    private void setupAddPhotoButton() {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onPhotoRequested(null, true);
                logAddPhoto();
            }
        });
    }

    /**
     * Fades out the finish layout and fades in the top bar and comment field, then sets the footer
     * text and the comment title before switching to COMMENT mode.
     */
    private void showCommentMode() {
        if (statisticsView.isShown()) {
            for (View view : finishViews) {
                view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> {
                    view.setVisibility(INVISIBLE);
                    view.setAlpha(1.0F);
                }).start();
            }
        }
        if (!commentEdit.isShown()) {
            for (View view : commentViews) {
                view.setAlpha(0.0F);
                view.setVisibility(VISIBLE);
                view.animate().alpha(1.0F).setDuration(200L).start();
            }
        }
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        commentEdit.setEnabled(true);
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.updateView();
        // Focus, keyboard and cursor are posted 500 ms later, after the 200 ms fade has finished.
        // The cursor goes to the end of any restored text.
        new Handler().postDelayed(() -> {
            showSoftKeyboard(commentEdit);
            commentEdit.requestFocus();
            commentEdit.setSelection(commentEdit.getText().length());
        }, 500L);
        displayMode = DisplayMode.COMMENT;
    }

    private void setupAwardView() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    /**
     * The dialog cannot be cancelled, so the rider must choose to retry or close.
     * showAllowingStateLoss lets it appear even when the error arrives after the activity has
     * saved its state.
     */
    private void showFeedbackErrorDialog() {
        SendFeedbackErrorDialog dialog = new SendFeedbackErrorDialog();
        dialog.setCancelable(false);
        dialog.setListener(new SendFeedbackErrorDialog.SendFeedbackErrorListener() {
            @Override
            public void onRetry() {
                // Retry repeats only the step that failed: photos when feedback was already
                // accepted, otherwise the whole send.
                if (feedbackSent) {
                    resendPhotos();
                } else {
                    sendFeedback();
                }
            }

            @Override
            public void onClose() {}
        });
        dialog.showAllowingStateLoss(((AppCompatActivity) getContext()).getSupportFragmentManager(),
            "FEEDBACK_ERROR_DIALOG_TAG");
    }

    /**
     * Starts from the list type stored on the order's crew; with no order or crew it is usual.
     */
    private void initCrewListType() {
        crewListType = getAvailableCrew() != null ? getAvailableCrew().getListType() : "usual";
    }

    /**
     * End of a comment view fade: the view is hidden, its alpha put back for the next fade-in, and
     * the comment field disabled.
     */
    private void hideCommentView(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1.0F);
        commentEdit.setEnabled(false);
    }

    private void showFeedbackSending() {
        feedbackSendBackground.setVisibility(VISIBLE);
        feedbackSendTitle.setText(R.string.feedback_send_title);
        feedbackSendMessage.setText(R.string.feedback_send_msg);
        feedbackSendProgress.setVisibility(VISIBLE);
        feedbackSendTitle.setVisibility(VISIBLE);
        feedbackSendMessage.setVisibility(VISIBLE);
    }

    /**
     * Builds the choice list for the starting rating of 0. In requirements mode the list is hidden
     * when no requirement applies to 0; in options mode it is always hidden until a rating is
     * picked.
     */
    private void setupChoiceRecycler() {
        choiceAdapter = new FinishOrderChoiceAdapter();
        OrderManager orderManager = OrderManager.getInstance();
        boolean empty;
        if (orderManager.isRequirementsFeedbackEnabled()) {
            List<Requirement> requirements = getRequirementsForRating(rating);
            empty = requirements.isEmpty();
            // The requirements for rating 0 are handed to OrderManager 500 ms later rather than at
            // once.
            new Handler().postDelayed(() -> orderManager.setRequirements(requirements, false), 500L);
            choiceAdapter.setItems(requirementsToChoiceItems(requirements));
        } else {
            choiceAdapter.setItems(toChoiceItems(orderManager.getAllOptions()));
            // Options mode always starts hidden; onRatingSelected fades the list in later.
            empty = true;
        }
        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(manager);
        choiceRecycler.setVisibility(empty ? INVISIBLE : VISIBLE);
        choiceAdapter.setOnItemClickListener(position -> onChoiceClicked(orderManager, position));
        // While a drag is in progress the gesture is intercepted unless choiceScrollEnabled is
        // true, which keeps the list from scrolling before a rating is chosen.
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                if (view.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !choiceScrollEnabled;
                }
                return false;
            }
        });
    }

    /**
     * Runs when the award view has faded in: it shows the top bar with the award title, changes
     * the footer text, hides any loading state and sets AWARD mode.
     */
    private void onAwardShown() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.setVisibility(VISIBLE);
        topBar.setAlpha(1.0F);
        topBar.updateView();
        footerButton.setText(R.string.tips_bnt_title);
        hideProgress();
        awardView.updateView();
        displayMode = DisplayMode.AWARD;
    }

    /**
     * Blocks new ratings and footer presses while a send is in progress.
     */
    private void setControlsEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    /**
     * The list is unmodifiable, and the award link is only included when tips are available, so
     * fades never touch a hidden award link.
     */
    private void initFinishViews() {
        ArrayList<View> views = new ArrayList<>();
        views.add(findViewById(R.id.finish_order_scroll));
        views.add(statisticsView);
        if (isAwardAvailable()) {
            views.add(awardLink);
        }
        views.add(commentLink);
        finishViews = Collections.unmodifiableList(views);
    }

    /**
     * Shows the award link only when tips are available. The link is clickable only while the tip
     * amount is 0, so a tip cannot be paid twice.
     */
    private void setupAwardLink() {
        if (isAwardAvailable()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));
            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(view -> showAwardMode());
            awardLink.setClickableState(getTipsAmount() == 0.0);
        } else {
            awardLink.setVisibility(GONE);
        }
    }

    /**
     * The link opens comment mode with the saved text, but does nothing once feedback has been
     * sent.
     */
    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(view -> {
            if (!feedbackSent) {
                commentEdit.setText(commentText);
                showCommentMode();
            }
        });
    }

    private void hideProgress() {
        if (progressBackground != null) {
            progressBackground.setVisibility(GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
        if (awardView != null) {
            awardView.hideLoading();
        }
    }

    /**
     * The anonymous subclass adds both views at creation time; the list is then wrapped so it
     * cannot be changed.
     */
    private void initCommentViews() {
        commentViews = Collections.unmodifiableList(new ArrayList<View>() {
            {
                add(topBar);
                add(commentEdit);
            }
        });
    }

    /**
     * With earlier feedback on the order, the screen is put into the sent state: the rating is
     * restored, the list button is disabled and the comment, the picked choices or requirements
     * and the photo state are rebuilt.
     */
    private void restoreFeedback() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }
        Feedback feedback = order.getFeedback();
        if (feedback == null) {
            return;
        }
        feedbackSent = true;
        rating = feedback.getRating();
        // The bar is updated in a posted task, while rating is set at once, so needCommentRequest
        // and hasFeedback see the stored value right away.
        ratingBar.post(() -> ratingBar.setRating(feedback.getRating()));
        universalButton.setClickable(!feedbackSent);
        universalButton.setFocusable(!feedbackSent);
        universalButton.setEnabled(!feedbackSent);
        if (orderManager.isRequirementsFeedbackEnabled()) {
            String comment = feedback.getComment();
            commentText = comment;
            if (comment != null && !comment.isEmpty()) {
                commentLink.setTitle(commentText);
            }
            restoreRequirements(feedback.getAttributes(), getRequirementsForRating(rating));
        } else {
            String comment = feedback.getComment();
            if (comment != null && !comment.isEmpty()) {
                // Options mode stores the comment and the choice titles in one text. Carriage
                // returns are removed and the text is searched for two separators in a row, which
                // getCommentText puts after the comment.
                String text = comment.replaceAll("\\r", "");
                String separator = System.getProperty("line.separator");
                if (separator != null) {
                    // Комментарий отделён от выбранных вариантов пустой строкой
                    int index = text.indexOf(separator + separator);
                    if (index != -1) {
                        String commentPart = text.substring(0, index);
                        if (!commentPart.isEmpty()) {
                            commentText = commentPart;
                            commentLink.setTitle(commentPart);
                        }
                        // The whole text is split, including the comment part; only lines that
                        // equal a known choice title after trimming mark anything, so the comment
                        // lines usually have no effect.
                        if (!text.substring(index + 1).isEmpty()) {
                            restoreChoices(text.split(separator));
                        }
                    } else {
                        restoreChoices(text.split(separator));
                    }
                }
            }
        }
        restorePhotos();
    }

    /**
     * Applies a new whole-star rating: sets the bar style, clears picked options when the rating
     * moves to a different set of choices, shows or hides the choice list, the list button and the
     * photo controls, and then rebuilds the choice items for the new value.
     */
    private void onRatingSelected(int value) {
        currentRating = value;
        OrderManager orderManager = OrderManager.getInstance();
        if (AppConfig.getInstance().isFavoritesEnabled() || AppConfig.getInstance().isBlackListEnabled()) {
            // The rating is stored on the shared button so onUniversalButtonClick can tell whether
            // it is acting as the black list or the favourites button.
            universalButton.setTag(value);
        }
        if (value == 0) {
            setRatingUnselectedStyle();
            // Picked options are cleared when moving to 0 from any other value, including the
            // starting -1.
            if (previousRating != 0) {
                orderManager.clearOrderOptions(false);
            }
            choiceScrollEnabled = true;
            choiceRecycler.smoothScrollToPosition(0);
            if (!getRequirementsForRating(0).isEmpty() && orderManager.isRequirementsFeedbackEnabled()) {
                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0.0F);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }
            } else if (choiceRecycler.getVisibility() != INVISIBLE) {
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate().alpha(0.0F).setDuration(200L)
                    .withEndAction(() -> choiceRecycler.setVisibility(INVISIBLE)).start();
            }
            if (AppConfig.getInstance().isFavoritesEnabled() || AppConfig.getInstance().isBlackListEnabled()) {
                animateUniversalButton(universalButton, false);
            }
            // With no requirements for 0 the photo controls go and the selected photos are
            // dropped. The next check then hides them again, or shows them if photos are still
            // selected.
            if (getRequirementsForRating(0).isEmpty()) {
                hideAddPhoto();
                ImageCache.getInstance().clearImagePaths();
            }
            if (ImageCache.getInstance().getImagePaths() == null
                || ImageCache.getInstance().getImagePaths().isEmpty()) {
                hideAddPhoto();
            } else {
                showAddPhoto();
            }
        } else if (value == 1 || value == 2) {
            setRatingSelectedStyle();
            // 1 and 2 share the driver options, so moving between them, or from 0, keeps the
            // picks. Coming from 3, 4 or 5 clears them: for example 5 to 2 clears, 1 to 2 does
            // not.
            if (previousRating > 2) {
                orderManager.clearOrderOptions(false);
            }
            choiceScrollEnabled = true;
            choiceRecycler.smoothScrollToPosition(0);
            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0F);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
            }
            // Low ratings turn the shared button into the black list button when the black list is
            // enabled; otherwise the button shrinks away.
            if (!AppConfig.getInstance().isBlackListEnabled()) {
                animateUniversalButton(universalButton, false);
            } else {
                updateBlackListButton();
                animateUniversalButton(universalButton, true);
            }
            showAddPhoto();
        } else if (value == 3) {
            setRatingSelectedStyle();
            if (previousRating != 3) {
                orderManager.clearOrderOptions(false);
            }
            choiceScrollEnabled = true;
            choiceRecycler.smoothScrollToPosition(0);
            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0F);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
            }
            if (AppConfig.getInstance().isFavoritesEnabled() || AppConfig.getInstance().isBlackListEnabled()) {
                animateUniversalButton(universalButton, false);
            }
            // Rating 3 lists every option, and the list is nudged sideways to show it can be
            // scrolled.
            scrollChoicesHint();
            showAddPhoto();
        } else if (value == 4 || value == 5) {
            setRatingSelectedStyle();
            // 4 and 5 share the order options, so the picks are cleared only when coming from 3 or
            // lower, including the starting -1.
            if (previousRating < 4) {
                orderManager.clearOrderOptions(false);
            }
            choiceScrollEnabled = true;
            choiceRecycler.smoothScrollToPosition(0);
            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0F);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
            }
            if (!AppConfig.getInstance().isFavoritesEnabled()) {
                animateUniversalButton(universalButton, false);
            } else {
                updateFavouriteButton();
                animateUniversalButton(universalButton, true);
            }
            showAddPhoto();
        }
        // In requirements mode the requirements for the new rating also replace the manager's
        // list, so the positions used by onChoiceClicked match the adapter.
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            List<Requirement> requirements = getRequirementsForRating(value);
            choiceAdapter.setItems(requirementsToChoiceItems(requirements));
            orderManager.setRequirements(requirements, false);
        } else {
            choiceAdapter.setItems(toChoiceItems(getChoicesForRating(value)));
        }
        // Copied only after the clear checks above, which need the old value.
        previousRating = currentRating;
        // Rating 3 is the only case where the adapter adds the right margin.
        choiceAdapter.setRightMarginEnabled(value == 3);
        choiceAdapter.notifyDataSetChanged();
    }

    private void setupProgressBackground() {
        // Перехватывает касания, пока идёт загрузка
        progressBackground.setOnTouchListener((view, event) -> true);
    }

    /**
     * Called from onContentReady, so the footer only sends feedback once the statistics view has
     * its content.
     */
    private void setupFooterButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    private void setupDragHandler() {
        dragHandler = new DragHandler();
        dragHandler.setListener(this);
    }

    /**
     * True when any selected path is missing from sentPhotos, which decides whether a repeat send
     * uploads photos or just finishes.
     */
    private boolean hasPhotosToRepeat() {
        List<String> selectedPhotos = ImageCache.getInstance().getImagePaths();
        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (String path : selectedPhotos) {
                if (path != null && !sentPhotos.contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pressing the top bar button returns to the finish layout from comment or award mode.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setClickListener(view -> showFinishMode());
        topBar.setButtonsVisible(true, false);
        topBar.setShouldShowTitle(true);
        ButtonBackgroundType backgroundType = ButtonBackgroundType.WHITE;
        topBar.setBackgroundType(backgroundType);
        topBar.setBackBackgroundType(backgroundType);
        topBar.updateView();
    }

    /**
     * Only looks at the manager's requirement list, where onChoiceClicked records the toggles.
     */
    private boolean hasSelectedRequirements() {
        List<Requirement> requirements = OrderManager.getInstance().getRequirements(false);
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The button starts shrunk to nothing and gone; animateUniversalButton grows it when a rating
     * calls for it.
     */
    private void setupUniversalButton() {
        universalButton.setScaleX(0.0F);
        universalButton.setScaleY(0.0F);
        universalButton.setVisibility(GONE);
        universalButton.setOnClickListener(view -> onUniversalButtonClick(view));
    }

    /**
     * Any rating above 0 counts as feedback. With no rating there must be a comment, a driver list
     * change or a picked requirement, otherwise finishOrder ends the screen without sending
     * anything.
     */
    private boolean hasFeedback() {
        if (rating <= 0) {
            String comment = commentText;
            if ((comment == null || comment.isEmpty()) && !isCrewListChanged() && !hasSelectedRequirements()) {
                return false;
            }
        }
        return true;
    }

    private void findViews() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        statisticsView = (NewOrderStatisticsView) findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);
        commentLink = (LinkToOtherOptionView) findViewById(R.id.finish_order_comment_link);
        awardLink = (LinkToOtherOptionView) findViewById(R.id.finish_order_award_link);
        choiceRecycler = (RecyclerView) findViewById(R.id.choice_recycler);
        ratingBar = (RatingBar) findViewById(R.id.finish_order_rating);
        ratingCommentText = (TextView) findViewById(R.id.finish_order_rating_comment);
        footerButton = (FooterButtonView) findViewById(R.id.finish_order_comment_and_button);
        commentEdit = (EditText) findViewById(R.id.order_comment);
        awardView = (AwardView) findViewById(R.id.finish_order_award_view);
        progressBackground = findViewById(R.id.transparent_in_progress_background);
        progressBar = (ProgressBar) findViewById(R.id.transfer_in_progress);
        universalButton = (TextView) findViewById(R.id.universal_button);
        addPhotoButton = (TextView) findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = (RecyclerView) findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        feedbackSendProgress = (ProgressBar) findViewById(R.id.statistics_feedback_send_progress);
        feedbackSendTitle = (TextView) findViewById(R.id.statistics_feedback_send_title);
        feedbackSendMessage = (TextView) findViewById(R.id.statistics_feedback_send_msg);
        feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * Only counts when favourites are enabled. It compares the crew's saved list type with the
     * current choice: favourite to usual or back, or any choice of black, is a change. With
     * favourites off it is always false.
     */
    private boolean isCrewListChanged() {
        boolean favouritesEnabled = AppConfig.getInstance().isFavoritesEnabled();
        boolean changed = false;
        if (favouritesEnabled) {
            String listType;
            if (getAvailableCrew() != null) {
                listType = getAvailableCrew().getListType();
            } else {
                listType = "usual";
            }
            if (listType.equals("favourite") && crewListType.equals("usual")
                || listType.equals("usual") && crewListType.equals("favourite")
                || crewListType.equals("black")) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The crew object is read from the order's source point; with no order this is null and
     * callers fall back to usual.
     */
    private Crew getAvailableCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getSourcePoint() : null;
    }

    /**
     * Builds the text sent in options mode: the comment, two separators, then the titles of the
     * picked choices, one per line, with line breaks inside a title turned into spaces. For
     * example comment "Late" with picked titles A and B gives "Late", a blank line, then "A" and
     * "B" on their own lines.
     */
    private String getCommentText() {
        String separator = System.getProperty("line.separator");
        String comment = commentText;
        String result = "";
        if (comment != null && !comment.isEmpty()) {
            result = commentText;
            if (separator != null && !separator.isEmpty()) {
                result = result + separator + separator;
            }
        }
        List<OrderOption> choices = OrderManager.getInstance().getOptions(false);
        List<String> titles = new ArrayList<>();
        if (choices != null && !choices.isEmpty()) {
            for (OrderOption choice : choices) {
                if (choice != null && choice.isSelected()) {
                    titles.add(getContext().getString(choice.getId()).replaceAll("\\n", " "));
                }
            }
        }
        // With no picked choices the result is the comment plus the two separators, or an empty
        // string when there is no comment either.
        return !titles.isEmpty()
            ? result + TextUtils.join(separator == null ? "\n" : separator, titles)
            : result;
    }

    private Observable<Boolean> getFeedbackRequest() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (!feedbackSent && (order == null || order.getFeedback() == null)) {
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.sendRating(orderManager.getRequirements(false), rating,
                commentText, order != null ? order.getOrderId() : 0L, crewListType).toObservable();
        }
        return Observable.just(Boolean.TRUE);
    }

    /**
     * Pairs each preview with its source path by index, and only when both lists have the same
     * size; any other case gives an empty list. Pairs with a null or empty side are dropped.
     */
    private List<Pair<String, String>> getFilesAdapterData() {
        List<String> previews = ImageCache.getInstance().filterImagePaths();
        List<String> paths = ImageCache.getInstance().getImagePaths();
        List<Pair<String, String>> data = new ArrayList<>();
        if (previews != null && paths != null && previews.size() == paths.size()) {
            int size = paths.size();
            for (int i = 0; i < size; i++) {
                String preview = previews.get(i);
                String path = paths.get(i);
                if (preview != null && !preview.isEmpty() && path != null && !path.isEmpty()) {
                    data.add(new Pair<>(preview, path));
                }
            }
        }
        return data;
    }

    /**
     * Same test as hasPhotosToRepeat but also drops empty paths, and returns the list that
     * resendPhotos uploads.
     */
    private List<String> getImagesListToRepeat() {
        List<String> selectedPhotos = ImageCache.getInstance().getImagePaths();
        List<String> result = new ArrayList<>();
        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (String path : selectedPhotos) {
                if (path != null && !path.isEmpty() && !sentPhotos.contains(path)) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * A comment is asked for only on ratings 1 to 3, when the server requires one and none has
     * been written; rating 0 never asks.
     */
    private boolean needCommentRequest() {
        int value = rating;
        return value <= 3 && value > 0 && OrderManager.getInstance().isCommentRequired()
            && TextUtils.isEmpty(commentText);
    }

    /**
     * Picks the listener once: without favourites and black list the simple handler only sets the
     * thanks text, otherwise the full handler also sets text based on the rating.
     */
    private void setupRatingListener() {
        if (!ratingChangedByUser) {
            ratingCommentText.setText(R.string.finish_order_rating_comment);
        }
        RatingBar.OnRatingBarChangeListener changeListener;
        if (!AppConfig.getInstance().isBlackListEnabled() && !AppConfig.getInstance().isFavoritesEnabled()) {
            changeListener = (bar, value, fromUser) -> onSimpleRatingChanged(bar, value);
        } else {
            changeListener = (bar, value, fromUser) -> onRatingChanged(bar, value);
        }
        ratingBar.setOnRatingBarChangeListener(changeListener);
    }

    private void logAddToBlackList() {
        Analytics.instance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void logAddToFavourite() {
        Analytics.instance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    private void logAddPhoto() {
        Analytics.instance().logEvent("on_add_photo", new Bundle());
    }

    private void logStatisticsExpand() {
        Analytics.instance().logEvent("on_statistics_expand", new Bundle());
    }

    /**
     * Logs only when the order already has options.
     */
    private void logFeedbackChange() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List<OrderOption> choices = order.getOptions();
            if (choices != null && !choices.isEmpty()) {
                Analytics.instance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    private void logFeedbackComment() {
        String comment = commentText;
        if (comment != null && !comment.isEmpty()) {
            Analytics.instance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Ignored once feedback is sent. In requirements mode the requirement at the same position in
     * the manager's list is toggled and saved back. In options mode the item's title is turned
     * into an option and added or removed. The adapter is then rebuilt from the manager's data.
     */
    private void onChoiceClicked(OrderManager orderManager, int position) {
        if (!feedbackSent) {
            List<FinishOrderChoiceAdapter.ChoiceItem> items;
            if (orderManager.isRequirementsFeedbackEnabled()) {
                // Positions are taken as indexes into the manager's requirement list; a position
                // past its end is ignored.
                List<Requirement> requirements = orderManager.getRequirements(false);
                if (requirements == null || requirements.size() <= position) {
                    return;
                }
                Requirement requirement = requirements.get(position);
                if (requirement == null) {
                    return;
                }
                requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                orderManager.updateRequirementFeedback(requirement, false);
                items = requirementsToChoiceItems(requirements);
            } else {
                List<FinishOrderChoiceAdapter.ChoiceItem> currentItems = choiceAdapter.getItems();
                if (currentItems == null || currentItems.size() <= position) {
                    return;
                }
                FinishOrderChoiceAdapter.ChoiceItem item = currentItems.get(position);
                // A new OrderOption is built from the item title and looked up in the manager
                // to toggle it.
                OrderOption choice = new OrderOption(item.getTitle());
                // hasOption decides the direction: an option already held is removed and
                // unselected, a new one is added as selected.
                if (orderManager.hasOption(choice, false)) {
                    choice.setSelected(false);
                    orderManager.removeOption(choice, false);
                } else {
                    choice.setSelected(true);
                    orderManager.addOption(choice, false);
                }
                // Rebuilding from the current rating's options lets toChoiceItems read the updated
                // picks from the manager.
                items = toChoiceItems(getChoicesForRating(currentRating));
            }
            choiceAdapter.setItems(items);
            choiceAdapter.notifyDataSetChanged();
        }
    }

    private void logOrderFinish() {
        Analytics.instance().logEvent("on_order_finish_finish", new Bundle());
    }

    private void logRatingChange() {
        if (rating > 0) {
            Analytics.instance().logEvent("on_rating_change", new Bundle());
        }
    }

    private void logTipsScreenEnter() {
        Analytics.instance().logEvent("on_tips_screen_enter", new Bundle());
    }

    /**
     * Uploads only the photos not yet recorded as sent, saving the lists before and after each
     * one. Success finishes the screen; failure reports the error and shows the retry dialog
     * again. With nothing left to send it finishes at once.
     */
    private void resendPhotos() {
        uploadIndex = 0;
        List<String> imagesListToRepeat = getImagesListToRepeat();
        if (!imagesListToRepeat.isEmpty()) {
            showFeedbackSending();
            savePhotoList();
            Disposable disposable = Observable.fromIterable(imagesListToRepeat).subscribeOn(IoScheduler.io())
                .map(path -> uploadPhoto(path)).doOnNext(path -> savePhotoList()).toList()
                .toObservable().observeOn(MainScheduler.mainThread())
                .subscribe(list -> {
                    setControlsEnabled(true);
                    hideFeedbackSending();
                    showMessage(R.string.finish_order_send_feedback_success);
                    if (listener != null) {
                        listener.onFinished();
                    }
                }, error -> {
                    setControlsEnabled(true);
                    hideFeedbackSending();
                    ErrorReporter.getInstance().report(error);
                    showFeedbackErrorDialog();
                    filesAdapter.setExistingFiles(sentPhotos);
                    updatePhotos(new ArrayList<>());
                });
            subscriptions.add(disposable);
        } else {
            // Nothing to resend means every photo went up in an earlier attempt, so the screen
            // finishes without a request.
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Marks each requirement whose id is in the saved attribute ids, then redraws the list 500 ms
     * later; with no saved ids or no requirements nothing changes.
     */
    private void restoreRequirements(List<Integer> attributesList, List<Requirement> requirements) {
        if (attributesList != null && !attributesList.isEmpty() && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    for (Integer attributes : attributesList) {
                        if (attributes != null && requirement.getRequirementId() == attributes) {
                            requirement.setSelectedFeedback(true);
                            break;
                        }
                    }
                }
            }
            // The adapter is redrawn 500 ms later, with the rating 3 margin rule, and skipped if
            // there is no adapter yet.
            new Handler().postDelayed(() -> {
                if (choiceAdapter != null) {
                    choiceAdapter.setRightMarginEnabled(rating == 3);
                    choiceAdapter.setItems(requirementsToChoiceItems(requirements));
                    choiceAdapter.notifyDataSetChanged();
                }
            }, 500L);
        }
    }

    /**
     * Marks each option for the restored rating whose title resource matches a trimmed line, then
     * redraws the adapter 200 ms later. Empty lines are skipped.
     */
    private void restoreChoices(String[] lines) {
        if (lines.length > 0) {
            List<OrderOption> choices = getChoicesForRating(rating);
            if (choices != null) {
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        for (OrderOption choice : choices) {
                            if (choice.getId() == getChoiceTitleRes(line.trim())) {
                                choice.setSelected(true);
                            }
                        }
                    }
                }
                new Handler().postDelayed(() -> {
                    if (choiceAdapter != null) {
                        choiceAdapter.setRightMarginEnabled(rating == 3);
                        choiceAdapter.setItems(toChoiceItems(choices));
                        choiceAdapter.notifyDataSetChanged();
                    }
                }, 200L);
            }
        }
    }

    /**
     * Reads the rating stored in the tag. 1 or 2 uses the black list and 4 or 5 uses favourites;
     * other values do nothing. Joining a list asks for confirmation first, leaving it toggles at
     * once. A tag that does not parse is reported and ignored.
     */
    private void onUniversalButtonClick(View view) {
        if (!feedbackSent) {
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    int value = Integer.parseInt(tag.toString());
                    if (value != 1 && value != 2) {
                        if (value == 4 || value == 5) {
                            if (!crewListType.equals("favourite")) {
                                showFavouritesDialog();
                            } else {
                                toggleFavourite();
                            }
                        }
                    } else if (!crewListType.equals("black")) {
                        showBlackListDialog();
                    } else {
                        toggleBlackList();
                    }
                } catch (NumberFormatException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
    }

    /**
     * Reads the lists saved by savePhotoList. When any photos were selected, the selection is put
     * back into ImageCache and the sent and added paths are marked in the adapter before the list
     * is redrawn.
     */
    private void restorePhotos() {
        PhotoListKeeper keeper = PhotoListKeeper.fromJsonString(OrderManager.getInstance().getPhotoListJson());
        if (!keeper.isEmpty()) {
            List<String> selected = keeper.getSelected();
            List<String> send = keeper.getSend();
            List<String> added = keeper.getAdded();
            if (selected != null && !selected.isEmpty()) {
                ImageCache.getInstance().setImagePaths(new ArrayList<>(selected));
                if (send != null && !send.isEmpty()) {
                    sentPhotos.addAll(send);
                    // Numbering picks up after the photos already sent: with two sent, the next
                    // upload is number 3.
                    photoCounter = send.size() + 1;
                    filesAdapter.setExistingFiles(sentPhotos);
                }
                if (added != null && !added.isEmpty()) {
                    addedPhotos.addAll(added);
                    filesAdapter.setAddedFiles(addedPhotos);
                }
                updatePhotos(new ArrayList<>());
            }
        }
    }

    /**
     * Ends the screen at once when there is nothing to send and a listener is set. A favourite
     * driver rated below 5 first gets the keep-in-favourites dialog. Otherwise a missing required
     * comment is asked for, and in every other case the feedback is sent.
     */
    private void finishOrder() {
        logOrderFinish();
        if (!hasFeedback()) {
            if (listener != null) {
                listener.onFinished();
                return;
            }
        }
        String listType = getAvailableCrew() != null ? getAvailableCrew().getListType() : "usual";
        // The saved list type is checked, not the current one, so the dialog appears even when the
        // rider has just added the driver; rating 0 also counts as below 5.
        if (AppConfig.getInstance().isFavoritesEnabled() && listType.equals("favourite") && rating < 5) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onKeepInFavouritesClick(dialog, which))
                .setNegativeButton(R.string.app_no, (dialog, which) -> onRemoveFromFavouritesClick(dialog, which))
                .create().show();
        } else if (needCommentRequest()) {
            if (listener != null) {
                listener.requestComment(() -> commentLink.getClickable().performClick());
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * Math.ceil turns a part star such as 3.5 into 4, and the bar is set to that whole value
     * before it is read back into rating.
     */
    private void onSimpleRatingChanged(RatingBar bar, float value) {
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();
        ratingCommentText.setText(AppConfig.getInstance().getRatingThanksText());
        onRatingSelected(rating);
    }

    /**
     * Saves the selected, sent and added paths as JSON through OrderManager, which restorePhotos
     * reads back when the screen is rebuilt.
     */
    private void savePhotoList() {
        ArrayList<String> selectedPhotos = ImageCache.getInstance().getImagePaths();
        PhotoListKeeper keeper = new PhotoListKeeper(selectedPhotos, sentPhotos, addedPhotos);
        OrderManager.getInstance().setPhotoListJson(PhotoListKeeper.toJsonString(keeper));
    }

    /**
     * Only onTextChanged does anything: it keeps commentText as the trimmed field text.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence != null) {
                    commentText = sequence.toString().trim();
                }
            }
        });
    }

    /**
     * The hint under the bar depends on the rating: 5 thanks the rider and adds the favourite line
     * when the driver is in favourites, 4 thanks, and anything lower, including 0, shows the
     * low-rating text.
     */
    private void onRatingChanged(RatingBar bar, float value) {
        ratingChangedByUser = true;
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();
        int intValue = rating;
        if (intValue == 5) {
            String text = AppConfig.getInstance().getRatingThanksText();
            String fullText = AppConfig.getInstance().isFavoritesEnabled() && crewListType.equals("favourite")
                ? text + "\n" + AppConfig.getInstance().getFavouriteRatingText() : text;
            ratingCommentText.setText(fullText);
        } else if (intValue == 4) {
            ratingCommentText.setText(AppConfig.getInstance().getRatingThanksText());
        } else if (intValue < 4) {
            ratingCommentText.setText(AppConfig.getInstance().getLowRatingText());
        }
        onRatingSelected(intValue);
    }

    /**
     * Showing makes the view visible before it grows to full scale in 250 ms; hiding shrinks it
     * and sets it gone only at the end, so it stays visible during the animation.
     */
    private void animateUniversalButton(View view, boolean show) {
        if (show) {
            view.setVisibility(VISIBLE);
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            view.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L).withEndAction(() -> view.setVisibility(GONE));
        }
    }

    /**
     * Any list type other than black becomes black, and black goes back to usual; the button is
     * then redrawn to match.
     */
    private void toggleBlackList() {
        if (!crewListType.equals("black")) {
            crewListType = "black";
        } else {
            crewListType = "usual";
        }
        updateBlackListButton();
    }

    // Подсказывает, что список вариантов можно прокрутить
    private void scrollChoicesHint() {
        int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWidth = DisplayUtils.getScreenWidth();
        int overflow = 0;
        // Finds the first item count whose row, plus a margin on each side, is wider than the
        // screen by more than half an item. For example 360 px screen, 100 px items and 8 px
        // margins: three items leave 44 px free and four items go over by 56, which is more than
        // 50, so the loop stops.
        for (int count = 1; count <= 8; count++) {
            overflow = screenWidth - (itemWidth * count + margin * 2);
            if (overflow < 0 && Math.abs(overflow) > itemWidth * 0.5) {
                break;
            }
        }
        // The nudge is capped at half an item: in the example above a 56 px overflow scrolls 50 px
        // after 100 ms. A row that still fits with eight items does not scroll.
        if (overflow < 0) {
            double absOverflow = Math.abs(overflow);
            double halfItem = itemWidth * 0.5;
            int scrollDistance = (int) (!(absOverflow > halfItem) ? Math.abs(overflow) : halfItem);
            new Handler().postDelayed(() -> choiceRecycler.smoothScrollBy(scrollDistance, 0), 100L);
        }
    }

    public void updateAwardPayments() {
        if (awardView != null) {
            awardView.updatePayments();
        }
    }

    public void refreshAwardState() {
        if (awardView != null) {
            awardView.refreshState();
        }
    }

    /**
     * Logs the payment type, then acts on the mode: AWARD pays the tip with the selected method,
     * FINISH runs finishOrder, and any other mode saves the comment field and returns to the
     * finish layout.
     */
    public void onFooterButtonClick(View view) {
        logPaymentType();
        DisplayMode mode = displayMode;
        if (mode == DisplayMode.AWARD) {
            AwardView.PaymentItem selectedPaymentItem = awardView.getSelectedPaymentItem();
            if (selectedPaymentItem != null) {
                // The item with id google_pay goes to onGooglePayTips. An id matching
                // UUID_PATTERN, five groups of 8, 4, 4, 4 and 12 letters or digits, is treated as
                // a bound card and sent with the tip value. Any other id does nothing.
                if (selectedPaymentItem.getId().equals("google_pay")) {
                    if (listener != null) {
                        listener.onGooglePayTips();
                    }
                } else if (UUID_PATTERN.matcher(selectedPaymentItem.getId()).matches()) {
                    if (listener != null) {
                        if (awardView != null) {
                            listener.onCardTips(awardView.getTipsValue(), selectedPaymentItem.getId());
                        }
                    }
                }
            }
        } else if (mode != DisplayMode.FINISH) {
            // The untrimmed field text replaces commentText here. AWARD_COMPLETE also returns to
            // the finish layout through this branch.
            commentText = commentEdit.getText().toString();
            showFinishMode();
        } else {
            finishOrder();
        }
        Analytics.instance().logFooterButtonClick();
    }

    public void resetTips() {
        if (awardView != null) {
            awardView.resetTips();
        }
        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    @Override
    public void onExpanded() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            statisticsBackground.setVisibility(VISIBLE);
            statisticsView.setCollapsed(false);
            logStatisticsExpand();
        }
    }

    /**
     * Fades in the finish views if they are hidden, hides the comment views and the award view,
     * and refreshes the comment link title, footer button and award subtitle before setting FINISH
     * mode.
     */
    public void showFinishMode() {
        if (!statisticsView.isShown()) {
            for (View view : finishViews) {
                if (view != null) {
                    int id = view.getId();
                    float alpha = 1.0F;
                    view.setAlpha(0.0F);
                    view.setVisibility(VISIBLE);
                    ViewPropertyAnimator animator = view.animate();
                    // Once a tip is given the award link fades in to 0.45 instead of full opacity.
                    if (id == R.id.finish_order_award_link && getTipsAmount() != 0.0) {
                        alpha = 0.45F;
                    }
                    animator.alpha(alpha).setDuration(200L).start();
                }
            }
            hideSoftKeyboard(commentEdit);
        }
        if (commentEdit.isShown()) {
            for (View view : commentViews) {
                if (view != null) {
                    view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideCommentView(view)).start();
                }
            }
            hideSoftKeyboard(commentEdit);
        }
        // The award view is made transparent at once and set gone at the end of the 200 ms
        // animation.
        if (awardView.isShown()) {
            awardView.setAlpha(0.0F);
            awardView.setVisibility(VISIBLE);
            awardView.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> awardView.setVisibility(GONE)).start();
        }
        if (TextUtils.isEmpty(commentText)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(commentText);
        }
        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        awardView.hideLoading();
        if (awardView != null) {
            // The subtitle here uses the amount stored in OrderManager only, not the order's extra
            // services that getTipsAmount checks first.
            double tipsAmount = OrderManager.getInstance().getTipsAmount();
            if (tipsAmount > 0.0) {
                String format = PaymentManager.getInstance().getCurrencyFormat();
                awardLink.setSubtitle(String.format(format, tipsAmount));
            } else {
                awardLink.setSubtitle(null);
            }
        }
        displayMode = DisplayMode.FINISH;
    }

    /**
     * Shows or hides the overlay and spinner together; the overlay takes all touches while it is
     * visible.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBackground != null) {
            progressBackground.setVisibility(visible ? VISIBLE : GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(!visible ? GONE : VISIBLE);
        }
    }

    /**
     * Shows the award view's finished state, disables the award link once a tip exists and sets
     * AWARD_COMPLETE, so the next footer press returns to the finish layout.
     */
    public void showAwardComplete() {
        if (awardView != null) {
            awardView.showComplete();
            awardLink.setClickableState(getTipsAmount() == 0.0);
        }
        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }
        hideSoftKeyboard(commentEdit);
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * A position outside the selected paths is ignored. Otherwise the path is removed from
     * ImageCache and the adapter gets fresh data before the removal and shift of later items are
     * announced.
     */
    @Override
    public void onRemove(int position) {
        if (position < ImageCache.getInstance().getImagePaths().size()) {
            ImageCache.getInstance().removeImagePath(position);
            List<String> previews = ImageCache.getInstance().filterImagePaths();
            filesAdapter.setFiles(getFilesAdapterData());
            filesAdapter.notifyItemRemoved(position);
            filesAdapter.notifyItemRangeChanged(position, previews.size());
        }
    }

    @Override
    public void showMessage(int resId) {
        if (listener != null) {
            listener.showMessage(resId);
        }
    }

    public void showAwardList() {
        if (awardView != null) {
            awardView.updateView();
            awardView.setListElementsClickable(true);
        }
    }

    @Override
    public void onAddPaymentCardClick() {
        if (listener != null) {
            listener.onAddPaymentCardClick();
        }
    }

    /**
     * Opens the tapped photo through onPhotoRequested with pickNew false, but only if the file
     * still exists and can be read; the add-photo button uses null and true instead.
     */
    @Override
    public void onSelect(int position) {
        List<String> selectedPhotos = ImageCache.getInstance().getImagePaths();
        if (position < selectedPhotos.size()) {
            String path = selectedPhotos.get(position);
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (listener != null && file.exists() && file.canRead()) {
                    listener.onPhotoRequested(path, false);
                }
            }
        }
    }

    public void updateStatistics() {
        statisticsView.onContentReady();
    }

    /**
     * Reloads the photo pairs and marks every selected path outside the excluded list as added,
     * then scrolls to the last photo 500 ms later when there is at least one.
     */
    public void updatePhotos(List<String> excluded) {
        if (filesAdapter != null) {
            List<Pair<String, String>> filesAdapterData = getFilesAdapterData();
            filesAdapter.setFiles(filesAdapterData);
            addedPhotos.clear();
            addedPhotos.addAll(getPhotosExcept(excluded));
            filesAdapter.setAddedFiles(addedPhotos);
            filesAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> {
                if (selectedPhotosRecycler != null && filesAdapterData.size() >= 1) {
                    selectedPhotosRecycler.smoothScrollToPosition(filesAdapterData.size() - 1);
                }
            }, 500L);
        }
    }

    @Override
    public void onAwardInfoClick() {
        if (listener != null) {
            listener.onAwardInfoClick();
        }
    }

    public void refreshStatistics() {
        statisticsView.onContentReady();
    }

    public double getAwardAmount() {
        if (awardView != null) {
            return awardView.getAwardAmount();
        }
        return 0.0;
    }

    /**
     * Looks in the order's extra services for the tips requirement of its crew type and returns
     * the first positive value; for example a tips entry of 50.0 returns 50.0. Failing that it
     * uses the amount OrderManager keeps for the order id, and with no order it is 0.
     */
    public double getTipsAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            CrewType type = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
            Requirement requirement = RequirementsManager.getInstance().getTipsRequirement(type);
            if (requirement != null) {
                List<RequirementValue> values = order.getExtraServices();
                if (values != null && !values.isEmpty()) {
                    for (RequirementValue value : values) {
                        if (value != null && value.getRequirementId() == requirement.getRequirementId()
                            && value.getValue() != null && value.getValue() > 0.0) {
                            return value.getValue();
                        }
                    }
                }
            }
            // Used when there is no tips requirement or no positive extra service value.
            return OrderManager.getInstance().getTipsAmount(order.getOrderId());
        }
        return 0.0;
    }

    /**
     * Lets the host check the layout state; COMMENT and AWARD_COMPLETE count as not finish without
     * being award mode.
     */
    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    public boolean isNotFinishMode() {
        return displayMode != DisplayMode.FINISH;
    }

    /**
     * Only with statistics drag enabled: hides the dim background and marks the summary collapsed,
     * which createTouchData reads as BOTTOM_POSITION.
     */
    @Override
    public void onCollapsed() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            statisticsBackground.setVisibility(GONE);
            statisticsView.setCollapsed(true);
        }
    }

    /**
     * The background starts at alpha 0 when the summary is expanded and at 1 when it is collapsed,
     * and is made visible for the drag.
     */
    @Override
    public void onDragStarted() {
        if (OrderManager.getInstance().isStatisticsDragEnabled()) {
            float alpha;
            if (!statisticsView.isCollapsed()) {
                alpha = 0.0F;
            } else {
                alpha = 1.0F;
            }
            statisticsBackground.setAlpha(alpha);
            statisticsBackground.setVisibility(VISIBLE);
        }
    }

    /**
     * Each attach posts onViewReady to run one second later through a new handler.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = new Handler();
        pendingRunnable = () -> {
            if (listener != null) {
                listener.onViewReady();
            }
        };
        handler.postDelayed(pendingRunnable, 1000L);
    }

    /**
     * Disposes the running feedback and upload streams and cancels onViewReady if it has not run
     * yet.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (subscriptions != null) {
            subscriptions.dispose();
        }
        if (pendingRunnable != null) {
            if (handler != null) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
                handler = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * The statistics view calls this when its content is ready, and only then do the rating bar
     * and footer button get their listeners.
     */
    @Override
    public void onContentReady() {
        setupRatingListener();
        setupFooterButton();
    }

    /**
     * Sets enabled, clickable and focusable together so the footer is fully blocked or fully
     * active.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
        footerButton.setClickable(enabled);
        footerButton.setFocusable(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        footerButton.setInProgress(inProgress);
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setClickableState(clickable);
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(item);
        }
    }

    /**
     * Only changes the stored mode; no views are shown or hidden.
     */
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        statisticsView.setLastLoadedPaymentOptions(options);
    }

    public void setListElementsClickable(boolean clickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(clickable);
        }
    }

    public void setListener(FinishOrderCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Every action that leaves this view goes through these callbacks. Each call site checks for
     * null, so with no listener set the action is skipped.
     */
    public interface FinishOrderCompletionListener {
        void onViewReady();

        void requestComment(BaseOrderActivity.Callback callback);

        void onCardTips(double amount, String cardId);

        void showMessage(int resId);

        void onAddPaymentCardClick();

        void onPhotoRequested(String path, boolean pickNew);

        void onAwardInfoClick();

        void onGooglePayTips();

        void onFinished();
    }

    @Keep
    public enum DisplayMode {
        FINISH,
        COMMENT,
        AWARD,
        AWARD_COMPLETE
    }

    /** The summary's info asks to go back: the summary closes. */
    @Override
    public void onBackRequested() {
        onCollapsed();
    }
}
