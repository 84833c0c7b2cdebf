/*
 * Lists answer strings as one Button row each, inflated from list_item_chat_answer. The row's root
 * view must be a Button, since the holder casts it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;

import recycler.BaseRecyclerAdapter;

public class ChatAnswerAdapter extends BaseRecyclerAdapter<ChatAnswerAdapter.ChatAnswerViewHolder> {

    /**
     * Null until setAnswers is called, and getItemCount treats null as empty.
     */
    private List<String> answers;

    @Override
    public ChatAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false);
        return new ChatAnswerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatAnswerViewHolder holder, int position) {
        holder.bind(answers.get(position), position);
    }

    public void setAnswers(List<String> answers) {
        // Only swaps the reference and sends no change notification, so an attached list is
        // redrawn only after the caller notifies the adapter.
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        return (answers != null ? answers.size() : 0);
    }

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public ChatAnswerViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView;
        }

        public void bind(String title, int position) {
            button.setText(title);
            setupItemView(button, position);
        }
    }
}
