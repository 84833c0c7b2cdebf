/*
 * Shows AddressItem entries from the language package as rows of a single TextView each, and
 * reports taps to a listener by position. The caller hands over items with setItems, then calls
 * refresh to redraw.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import language.AddressItem;

import ru.zenrenix.taxophone.R;

/**
 * The languages, each by its name in itself; the device's own as "System language".
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.Holder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private List<AddressItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<AddressItem> items) {
        // The list is copied, so later changes to the caller's list do not reach the rows, and
        // nothing is redrawn until refresh.
        this.items = new ArrayList<>(items);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AddressItem item = items.get(position);
        // The item's code builds a Locale that names its language in that language itself, so "de"
        // shows as "Deutsch" whatever the device language.
        Locale locale = new Locale(item.getLanguageCode());
        String name = locale.getDisplayLanguage(locale);
        holder.name.setText(item.getType() == AddressItem.AddressType.SYSTEM
                ? holder.name.getContext().getString(R.string.language_system, name) : name);
        // The position is read at tap time, so it stays right after rows shift. A listener must be
        // set before any row is tapped.
        holder.name.setOnClickListener(v -> listener.onItemSelected(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
