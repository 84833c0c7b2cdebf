/*
 * Lists chosen files as rows, each with a title and a remove button. Each entry is a pair whose
 * first part is the shown title and whose second part is the path. The owner supplies the entries,
 * the added paths, the existing paths and a listener. bind colours each title from the two path
 * lists and sends title taps to onSelect and remove taps to onRemove. Files found in the existing
 * list get a dimmed remove button that ignores taps.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class SelectedFilesAdapter extends BaseRecyclerAdapter<SelectedFilesAdapter.SelectedFileViewHolder> {

    public interface SelectedFileListener {
        void onSelect(int index);
        void onRemove(int index);
    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView removeButton;

        public SelectedFileViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            removeButton = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        /**
         * With no existing files, every title uses the link colour. Otherwise a path found in
         * either list keeps the link colour and any other path gets the heart colour. For example,
         * with existing [a] and added [b], paths a and b use the link colour and c uses the heart
         * colour.
         */
        private int getTextColor(String path){
            Context context = TaxophoneApplication.instance();
            return (existingFiles != null && !existingFiles.isEmpty()) ?
                    (existingFiles.contains(path) ||
                            addedFiles.contains(path) ?
                        ContextCompat.getColor(context, R.color.add_photo_link_color) :
                        ContextCompat.getColor(context, R.color.favorite_heart_color)
                    ) : ContextCompat.getColor(context, R.color.add_photo_link_color);
        }

        /**
         * A null or empty existing list means no file counts as existing, so every remove button
         * stays active.
         */
        private boolean isExisting(String path){
            return existingFiles != null && !existingFiles.isEmpty() ? existingFiles.contains(path) : false;

        }

        private void onTitleClick(int pos, View view){
            listener.onSelect(pos);
        }
        private void onImageClick(boolean existing, int pos, View view){
            if (!existing) listener.onRemove(pos);
        }

        void bind(Pair<String, String> pair, int position) {

            // Rows with no pair or an empty title keep whatever the recycled view last showed.
            if (pair == null || pair.first.isEmpty()) return;

            title.setText(pair.first);
            title.setTextColor(getTextColor(pair.second));
            removeButton.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.ic_remove_photo,
                    R.color.accent, R.color.accent_darken));
            // Without a listener the row gets no click handlers, and the remove button keeps its
            // previous alpha.
            if (listener != null) {
                title.setOnClickListener(view -> onTitleClick(position, view));
                // Worked out once per bind and captured by the click lambda, so a tap acts on the
                // state and position from bind time.
                boolean existing = isExisting(pair.second);
                removeButton.setAlpha(existing ? 0.25f : 1f);
                removeButton.setOnClickListener(view -> onImageClick(existing, position, view));
            }
        }
    }

    private SelectedFileListener listener;

    /**
     * files and addedFiles start empty and their setters replace null with an empty list, so
     * neither is ever null; existingFiles can be null.
     */
    private List<Pair<String, String>> files = new ArrayList<>();
    private List<String> addedFiles = new ArrayList<>();
    private List<String> existingFiles;

    public void setFiles(List<Pair<String, String>> lst){
        files = lst == null ? new ArrayList<>() : lst;
    }

    public void setListener(SelectedFileListener listener){
        this.listener = listener;
    }

    public void setAddedFiles(List<String> newFiles) {
        addedFiles = newFiles == null ? new ArrayList<>() : newFiles;
    }

    public void setExistingFiles(List<String> existingFiles){
        this.existingFiles = existingFiles;
    }

    @Override
    public SelectedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_selected_file, parent, false);
        return new SelectedFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedFileViewHolder holder, int position) {
        holder.bind(files.get(position), position);
    }



    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }
}
