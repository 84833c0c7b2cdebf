/*
 * Keeps the photo file paths for a feedback in one list and the already-sent paths in another, and
 * builds one downscaled thumbnail per path. Callers fill the paths with setFiles or appendFiles,
 * but only setFilePaths calls notifyDataSetChanged. So the list redraws once that call follows.
 * Each tap handler reads the holder's position when the tap happens, so the index the listener
 * gets matches the current list even after earlier items were removed.
 */
package photos;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * The photos chosen for a feedback, as small pictures with a remove button; photos already sent
 * can't be removed. Taps go to the listener with the photo's position.
 */
public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

    public interface Listener {
        void onPhotoRemoved(int index);

        void onPhotoClicked(int index);
    }

    private final List<String> paths = new ArrayList<>();
    private final List<String> sentPaths = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The photos as (name, path) pairs; the paths are shown.
     */
    public void setFiles(List<Pair<String, String>> files) {
        // setFiles replaces every path, while appendFiles adds after the current ones. Neither
        // redraws the list.
        paths.clear();
        for (Pair<String, String> file : files) {
            paths.add(file.second);
        }
    }

    public void appendFiles(List<String> files) {
        paths.addAll(files);
    }

    /**
     * The photos already sent with the feedback.
     */
    public void setFilePaths(List<String> files) {
        sentPaths.clear();
        // A null list just leaves no photo marked as sent.
        if (files != null) {
            sentPaths.addAll(files);
        }
        notifyDataSetChanged();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feedback_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        String path = paths.get(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes a 1000x750
        // bitmap, one sixteenth of the pixels.
        options.inSampleSize = 4;
        holder.photoView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        holder.photoView.setOnClickListener(v -> {
            if (listener != null) {
                // Asked at tap time rather than captured at bind time, so the index matches the
                // list after removals.
                listener.onPhotoClicked(holder.getAdapterPosition());
            }
        });
        // Paths are matched as exact strings, so a sent photo appearing twice hides both remove
        // buttons.
        holder.removeView.setVisibility(sentPaths.contains(path) ? View.GONE : View.VISIBLE);
        holder.removeView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPhotoRemoved(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView;
        final View removeView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.feedback_photo);
            removeView = itemView.findViewById(R.id.feedback_photo_remove);
        }
    }
}
