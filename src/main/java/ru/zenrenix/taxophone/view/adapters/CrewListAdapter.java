/*
 * Shows a list of Crew items in a RecyclerView and supplies reusable helpers for filling a crew's
 * views. The adapter wraps every row in a CrewInfoView, stores the measured row height, and binds
 * the Crew at each position, showing a single placeholder row when the list is empty.
 * CrewInfoBinder does the field work: its load methods pass AppConfig's crew loads through the io
 * and main-thread schedulers, fill the photo or avatar from the loaded crew, and add each load's
 * handle to the disposables object it was given. PhotoKey and AvatarKey turn crew ids into cache
 * signatures for the base64 image requests.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.b_2;

import d1.a0_2;
import d1.r_2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import config.AppConfig;
import crew.Crew;
import app.crew.CrewTypeManager;
import app.util.DisplayUtils;
import logging.ErrorReporter;
import recycler.BaseRecyclerAdapter;
import v0.f_2;
import v0.g_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CrewListAdapter extends BaseRecyclerAdapter<CrewListAdapter.CrewViewHolder> {
    /**
     * Pixel size that loadBase64Photo requests for car photos; both values are filled once, in the
     * static block below.
     */
    private static final int imageWidth;
    private static final int imageHeight;

    static {
        // The dimensions are read from the application instance when the class loads, so that
        // instance must exist before anything touches this class; the float-to-int casts drop any
        // fraction, e.g. 72.6px becomes 72.
        Context context_ = TaxophoneApplication.instance();

        imageWidth = (int) context_.getResources().getDimension(R.dimen.crew_info_image_width);
        imageHeight = (int) context_.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    private List<Crew> crews = new ArrayList<>();
    /**
     * Shared with each row's CrewInfoView through setOrder, and dispose() calls into this same
     * object.
     */
    private final s8.a_2 disposables = new s8.a_2();
    /**
     * Height of the most recently created row, set in onCreateViewHolder; it stays 0 until the
     * first row is created.
     */
    private int itemHeight;

    /**
     * The context argument is neither kept nor used.
     */
    public CrewListAdapter(Context context_) {
    }

    public void dispose() {
        disposables.f();
    }

    public List<Crew> getCrews() {
        return crews;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        // For an empty list getItemCount reports one row, so position is 0 here; the guard turns
        // that into a null crew instead of an IndexOutOfBoundsException from get(0).
        final Crew crew = crews.isEmpty() ? null : crews.get(position);
        holder.bindCrew(crew, position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CrewInfoView crewView = new CrewInfoView(parent.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        crewView.setLayoutParams(params);
        // Measure specs of 0 mean UNSPECIFIED with no size limit, so the view reports the height
        // its content wants rather than one the parent imposes.
        crewView.measure(0, 0);

        itemHeight = crewView.getMeasuredHeight();

        CrewViewHolder crewViewHolder = new CrewViewHolder(crewView);
        // Holders are marked non-recyclable, so they are not put back into the pool for reuse, and
        // each new holder refreshes itemHeight.
        crewViewHolder.setIsRecyclable(false);

        return crewViewHolder;
    }

    public void setCrews(List<Crew> crews) {
        // The list is stored as given, not copied, so later changes the caller makes to it show up
        // on the next bind; it must not be null, since getItemCount calls isEmpty on it.
        this.crews = crews;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still shows one placeholder row
        return crews.isEmpty() ? 1 : crews.size();
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewView;

        private CrewViewHolder(View itemView) {
            super(itemView);
            this.crewView = (CrewInfoView) itemView;
            // Each row view gets the adapter's own disposables object, the same one dispose() acts
            // on.
            crewView.setOrder(CrewListAdapter.this.disposables);
        }

        void bindCrew(Crew crew, int position) {
            // crew is null only for the placeholder row of an empty list; otherwise the view is
            // filled from the crew and then handed, with its position, to setupItemView.
            if (crew != null) {
                crewView.setAvailableCrew(crew);
                CrewListAdapter.this.setupItemView(crewView, position);
            } else {
                b_2.d(TaxophoneApplication.instance()).c();
            }
        }
    }

    // Image cache signature; a random value is used when the crew has no id, so nothing is reused
    static class PhotoKey implements f_2 {
        private final int hash;

        /**
         * The key source prefers the driver id, then the crew id, each with the avatar version
         * appended, so a new avatar version changes the key; e.g. driver id "12" and version "3"
         * give "123", whose String hashCode becomes the key.
         */
        PhotoKey(Crew crew) {
            String keySource;
            if (!TextUtils.isEmpty(crew.getDriverId()))
                keySource = crew.getDriverId() + crew.getAvatarVersion();
            else if (!TextUtils.isEmpty(crew.getCrewId()))
                keySource = crew.getCrewId() + crew.getAvatarVersion();
            else
                keySource = UUID.randomUUID().toString();
            hash = keySource.hashCode();
        }

        @Override
        public void a(MessageDigest messageDigest) {
            // The buffer is 32 bytes, with the hash as four big-endian bytes at the start and
            // zeros after, so two keys feed the digest the same bytes exactly when their hashes
            // match, in step with equals.
            byte[] bytes = ByteBuffer
                    .allocate(8 * Integer.BYTES)
                    .putInt(hash)
                    .array();
            messageDigest.update(bytes);
        }

        @Override
        public boolean equals(Object o) {
            // Equality rests on the hash alone, matching hashCode below.
            return o instanceof PhotoKey && hash == ((PhotoKey) o).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    // Image cache signature; a random value is used when the crew has no id, so nothing is reused
    static class AvatarKey implements f_2 {
        private final int hash;

        AvatarKey(Crew crew) {
            // Only the car photo id feeds this key; it is the signature loadBase64Photo uses for
            // car photos.
            hash = (!TextUtils.isEmpty(crew.getCarPhotoId()) ? crew.getCarPhotoId() : UUID.randomUUID().toString()).hashCode();
        }

        @Override
        public void a(MessageDigest messageDigest) {
            // Same 32-byte layout as PhotoKey, with the hash in the first four bytes.
            byte[] bytes = ByteBuffer
                    .allocate(8 * Integer.BYTES)
                    .putInt(hash)
                    .array();
            messageDigest.update(bytes);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AvatarKey && hash == ((AvatarKey) o).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Binds crew fields into views the caller supplies; context supplies resources, colors and
     * strings, and disposables collects the handles of the crew loads started here.
     */
    public static class CrewInfoBinder {
        private final s8.a_2 disposables;
        private final Context context;

        public CrewInfoBinder(s8.a_2 disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        private Bitmap loadCrewTypeBitmap(int crewTypeId) {
            // An unknown type id falls back to the default crew type; if that is also missing the
            // method returns null, and setImageBitmap(null) then clears the view.
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            if (crewType == null)
                crewType = CrewTypeManager.getInstance().getDefaultCrewType();
            return crewType != null ? CrewType.getIconBitmap(crewType.getIconIndex()) : null;
        }

        private n1.b_2 createBitmapTarget(final ImageView imageView) {
            // The overridden p receives a Bitmap and shows it cropped to a circle through a
            // RoundedBitmapDrawable built with the binder's context resources.
            return new n1.b_2(imageView) {
                @Override
                protected void p(Bitmap bitmap) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            };
        }

        /**
         * oldCrew is the crew delivered by loadPhoto's load; the progress bar is hidden first in
         * both branches.
         */
        private void bindPhoto(ProgressBar progressBar_, Crew crew, ImageView imageView, Crew oldCrew) throws Exception {
            progressBar_.setVisibility(View.GONE);

            // Falls back to the crew-type icon with 7dp padding when the given crew has no photo
            // string, or the loaded crew's photo is null or "No photo"; otherwise the given crew's
            // base64 photo is decoded with no padding.
            if (TextUtils.isEmpty(crew.getCarPhoto()) || oldCrew.getCarPhoto() == null || oldCrew.getCarPhoto().equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeBitmap(crew.getCrewTypeId()));
                setPhotoPadding(imageView, true);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadBase64Photo(crew.getCarPhoto(), imageView, crew);
                setPhotoPadding(imageView, false);
            }
        }

        /**
         * Same display rules as bindPhoto; the optional callback runs after the image view has
         * been set or its image request started.
         */
        private void bindPhotoWithCallback(ProgressBar progressBar_, Crew crew, ImageView imageView, p9.a_2<Void> callback, Crew oldCrew) throws Exception {
            progressBar_.setVisibility(View.GONE);

            if (TextUtils.isEmpty(crew.getCarPhoto()) || oldCrew.getCarPhoto() == null || oldCrew.getCarPhoto().equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeBitmap(crew.getCrewTypeId()));
                setPhotoPadding(imageView, true);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadBase64Photo(crew.getCarPhoto(), imageView, crew);
                setPhotoPadding(imageView, false);
            }

            // A null callback is allowed and simply skipped.
            if (callback != null)
                callback.onComplete();
        }

        /**
         * Decides from the loaded crew (oldCrew) but passes the avatar string of the crew given by
         * the caller: a non-empty value other than "No photo" goes to loadEncodedAvatar, while an
         * empty value or "No photo" shows the default avatar tinted with the profile icon color,
         * centered without scaling.
         */
        private void bindAvatar(ImageView imageView, Crew crew, ProgressBar progressBar, p9.a_2<Void> callback, Crew oldCrew) throws Exception {
            if (!TextUtils.isEmpty(oldCrew.getDriverAvatar())) {
                if (!oldCrew.getDriverAvatar().equals("No photo")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    loadEncodedAvatar(imageView, crew.getDriverAvatar(), progressBar, crew);
                } else {
                    // Only the fallback branches hide the progress bar here; in the decode branch
                    // loadEncodedAvatar hides it.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageDrawable(BitmapUtils.tintDrawable(
                            Crew.getDefaultAvatar(),
                            R.color.auth_view_user_profile_icon_color));
                }
            } else {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(BitmapUtils.tintDrawable(
                        Crew.getDefaultAvatar(),
                        R.color.auth_view_user_profile_icon_color));
            }

            if (callback != null)
                callback.onComplete();
        }

        private void setPhotoPadding(ImageView imageView, boolean setPadding) {
            if (imageView != null) {
                // true gives 7dp, converted by DisplayUtils.dpToPixels, on all four sides, and
                // false resets them to 0; requestLayout makes the view lay out again with the new
                // padding.
                int padding = setPadding ? DisplayUtils.dpToPixels(7) : 0;
                imageView.setPadding(padding, padding, padding, padding);
                imageView.requestLayout();
            }
        }

        public void bindRating(Crew crew, ImageView imageView) {
            if (crew != null && imageView != null) {
                // When AppConfig turns ratings off the star is hidden with GONE, freeing its
                // space; a null crew or view leaves everything unchanged.
                if (AppConfig.getInstance().isRatingShown()) {
                    imageView.setVisibility(View.VISIBLE);
                    // Ratings of 4 and up get the full star, so 4 shows full and 3 shows empty;
                    // the two icons come from different helpers, the empty one through the
                    // binder's context.
                    Drawable star = crew.getRating() >= 4 ?
                            BitmapUtils.getDrawable(R.drawable.icon_rating_full) :
                            ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
                    imageView.setImageDrawable(star);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        public void bindRatingText(Crew crew, TextView textView) {
            if (crew != null && textView != null) {
                int visibility = View.VISIBLE;
                if (crew.isRatingTextVisible()) {
                    textView.setText(crew.getRatingText());
                } else {
                    textView.setText(null);
                    // INVISIBLE rather than GONE keeps the text's space, so the row layout does
                    // not shift.
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                // The color is applied even when the text is hidden: accent for a rating of 4 or
                // more, secondary text color below that.
                textView.setTextColor(ContextCompat.getColor(context, crew.getRating() >= 4 ?
                        R.color.accent : R.color.secondary_text_color));
            }
        }

        /**
         * Builds an approximate arrival string prefixed with "~".
         */
        public String formatTime(Crew crew) {
            int hour = crew.getArrivalHours();
            int minute = crew.getArrivalMinutes();

            // With no hours the minutes are raised to at least 1, so 0h 0m shows as about one
            // minute instead of zero.
            if (hour <= 0) {
                minute = Math.max(minute, 1);
            }

            // Example: 0h 7m uses the minutes-only string with 7, and 1h 5m uses the
            // hours-and-minutes string with 1 and 5; a negative hour also gets the clamped minutes
            // but goes to the hours-and-minutes string.
            if (hour == 0) {
                return "~" + context.getString(R.string.time_minutes_abbr, minute);
            } else {
                return "~" + context.getString(R.string.time_hours_minutes_abbr, hour, minute);
            }
        }

        /**
         * Runs AppConfig's crew load with the io and main-thread schedulers, binds the loaded crew
         * through bindPhoto, and reports any error through ErrorReporter; the returned handle goes
         * into disposables.
         */
        public void loadPhoto(Crew crew, ImageView imageView, ProgressBar progressBar) {
            s8.b_2 photoDisposable = AppConfig.getInstance().loadCrew(crew)
                    .D(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(
                            dbCrew -> bindPhoto(progressBar, crew, imageView, dbCrew),
                            ErrorReporter.getInstance()::report);

            disposables.a(photoDisposable);
        }

        /**
         * Same as loadPhoto but finishes through bindPhotoWithCallback, so the caller hears when
         * the photo has been bound.
         */
        public void loadPhotoWithCallback(Crew crew, ImageView imageView, ProgressBar progressBar, p9.a_2<Void> callback) {
            s8.b_2 photoDisposable = AppConfig.getInstance().loadCrew(crew)
                    .D(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(
                            dbCrew -> bindPhotoWithCallback(progressBar, crew, imageView, callback, dbCrew),
                            ErrorReporter.getInstance()::report);

            disposables.a(photoDisposable);
        }

        /**
         * Uses loadCrewDetails rather than loadCrew and binds the result through bindAvatar;
         * errors go to ErrorReporter and the handle to disposables.
         */
        public void loadAvatar(ImageView imageView, Crew crew, ProgressBar progressBar, p9.a_2<Void> callback) {
            s8.b_2 avatarDisposable = AppConfig.getInstance().loadCrewDetails(crew)
                    .D(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(
                            dbCrew -> bindAvatar(imageView, crew, progressBar, callback, dbCrew),
                            ErrorReporter.getInstance()::report);

            disposables.a(avatarDisposable);
        }

        /**
         * Shows the crew-type icon with the same fit and 7dp padding as the photo fallback; a null
         * view is ignored.
         */
        public void setCrewTypeIcon(ImageView crewTypeImage, int crewType) {
            if (crewTypeImage != null) {
                crewTypeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                crewTypeImage.setImageBitmap(loadCrewTypeBitmap(crewType));
                setPhotoPadding(crewTypeImage, true);
            }
        }

        /**
         * All three views must be non-null; cleared lines are set GONE so they take no space.
         */
        public void clearNameLines(TextView firstLine, TextView secondLine, TextView thirdLine) {
            firstLine.setText(null);
            secondLine.setText(null);
            thirdLine.setText(null);
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
            thirdLine.setVisibility(View.GONE);
        }

        public void bindNameLines(Crew crew, TextView firstLine, TextView secondLine, TextView thirdLine) {
            if (crew == null) {
                clearNameLines(firstLine, secondLine, thirdLine);
                return;
            }

            final String[] name = crew.getNameLines();
            // A null array returns without touching the views, so whatever text they held stays.
            if (name == null) {
                return;
            }

            // One to three entries fill that many lines in order and hide the rest; an empty array
            // or more than three entries clears all three.
            switch (name.length) {
                case 1:
                    firstLine.setText(name[0]);
                    secondLine.setText(null);
                    thirdLine.setText(null);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.GONE);
                    thirdLine.setVisibility(View.GONE);
                    break;
                case 2:
                    firstLine.setText(name[0]);
                    secondLine.setText(name[1]);
                    thirdLine.setText(null);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.VISIBLE);
                    thirdLine.setVisibility(View.GONE);
                    break;
                case 3:
                    firstLine.setText(name[0]);
                    secondLine.setText(name[1]);
                    thirdLine.setText(name[2]);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.VISIBLE);
                    thirdLine.setVisibility(View.VISIBLE);
                    break;
                default:
                    clearNameLines(firstLine, secondLine, thirdLine);
            }
        }

        /**
         * Decodes the base64 string, which throws IllegalArgumentException if malformed, and
         * requests it at the imageWidth by imageHeight size from the static block, keyed by
         * AvatarKey so a new car photo id gives a new cache signature.
         */
        public void loadBase64Photo(String photo, ImageView imageView, Crew crew) {
            b_2.u(TaxophoneApplication.instance())
                    .k()
                    .P0(Base64.decode(photo, Base64.DEFAULT))
                    .Y(imageWidth, imageHeight)
                    .i0(new AvatarKey(crew))
                    .a(new m1.f_2()
                            .n0(new g_2<>(
                                    new r_2(),
                                    new a0_2(15))))
                    .E0(imageView);
        }

        public void loadEncodedAvatar(ImageView imageView, String encodedAvatar, ProgressBar progressBar, Crew crew) {
            final Drawable defaultAvatar = Crew.getDefaultAvatar();

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // A null avatar or "No photo" shows the default avatar untinted and centered, and no
            // image request is made.
            if (encodedAvatar == null || encodedAvatar.equals("No photo")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(defaultAvatar);
                return;
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The default avatar is set as placeholder only when the view is empty, so an image
            // already shown stays until the new one arrives; the result is drawn circular by
            // createBitmapTarget.
            b_2.u(TaxophoneApplication.instance())
                    .k()
                    .P0(Base64.decode(encodedAvatar, Base64.DEFAULT))
                    .i0(new PhotoKey(crew))
                    .d()
                    .a0(imageView.getDrawable() != null ? null : defaultAvatar)
                    .B0(createBitmapTarget(imageView));
        }
    }
}
