/*
 * Displays a list of ClientInfo entries in a RecyclerView, where each entry becomes either an
 * account row or, for the ids -100 and -200, an action row. getItemViewType maps each entry to
 * type 0, 1 or 2, and onCreateViewHolder inflates the matching layout for that type. The view
 * holder keeps the type and uses it in bind to choose which views to fill. Account rows show the
 * client name and an account-kind caption, and they are highlighted when they equal the client
 * currently held by ClientInfoProvider. A null list, or one never set, counts as empty.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import clientinfo.ClientInfoProvider;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseRecyclerAdapter;

public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientTypeViewHolder> {
    /**
     * Backing list; it stays null until setClientInfos is called, which is why getItemCount,
     * getItemViewType and bind all check for null.
     */
    private List<ClientInfo> clientInfos;

    public void setClientInfos(List<ClientInfo> clientInfos) {
        // A null argument becomes an empty list, so the adapter reports zero items. A non-null
        // list is kept by reference, so later changes to it are seen on later binds.
        this.clientInfos = (clientInfos != null) ? clientInfos : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        if (clientInfos != null) {
            return clientInfos.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(ClientTypeViewHolder clientTypeViewHolder, int i) {
        // The holder is marked not recyclable, so once its view leaves the screen RecyclerView
        // drops it rather than reusing it for another position.
        clientTypeViewHolder.setIsRecyclable(false);
        clientTypeViewHolder.bind(i);
    }

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // Types 1 and 2 share the add-account layout, and any other type, including 0, gets the
        // regular account layout. The type is passed on so the holder knows which set of views it
        // has.
        if (viewType == 1 || viewType == 2) {
            view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_view, parent, false);
        }
        return new ClientTypeViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if (clientInfos != null) {
            // Example: an entry with id -200 yields type 2, while a null entry or any other id
            // yields 0.
            ClientInfo clientInfo = clientInfos.get(position);
            if (clientInfo != null) {
                // entries with the ids -100 and -200 are shown as action items
                switch (clientInfo.getId()) {
                    case -100:
                        return 1;
                    case -200:
                        return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Views whose ids are not in the inflated layout stay null, which is why bindIcon checks
     * fakeAccountImg and bind picks its steps by viewType.
     */
    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView clientTypeName;
        private final TextView clientTypeDesc;
        private final ViewGroup rootView;
        private final ImageView fakeAccountImg;
        private final TextView fakeAccountTitle;
        private final TextView fakeAccountDesc;
        private final int viewType;
        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;
            rootView = itemView.findViewById(R.id.root_view);
            clientTypeName = itemView.findViewById(R.id.client_type_name);
            clientTypeDesc = itemView.findViewById(R.id.client_type_desc);
            fakeAccountImg = itemView.findViewById(R.id.fake_account_img);
            fakeAccountTitle = itemView.findViewById(R.id.fake_account_title);
            fakeAccountDesc = itemView.findViewById(R.id.fake_account_desc);
        }

        /**
         * Sets a tinted icon that depends on the action type; for type 0 the image is left
         * untouched.
         */
        private void bindIcon() {
            if (viewType == 1) {
                if (fakeAccountImg == null) return;
                fakeAccountImg.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
            } else if(viewType == 2) {
                if (fakeAccountImg == null) return;
                fakeAccountImg.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            }
        }

        /**
         * The title depends on the action type, while the description text is the same for both
         * action types.
         */
        private void bindAddText() {
            if (viewType == 1) {
                fakeAccountTitle.setText(R.string.favorite_addr_activity_new_addr_add);
            } else if(viewType == 2) {
                fakeAccountTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            fakeAccountDesc.setText(R.string.nav_item_favorites_family_msg);
        }
        void bind(int i) {
            // The range check skips a position that no longer fits the list; for example, i = 3 on
            // a list of size 3 binds nothing.
            if (clientInfos != null && i >= 0 && i < clientInfos.size()) {
                final ClientInfo clientInfo = clientInfos.get(i);
                // The current client is read on every bind, so the highlight reflects the
                // selection at the moment the row is bound.
                final ClientInfo selectedClientInfo = ClientInfoProvider.getInstance().getCurrentClientInfo();
                if (clientInfo != null) {
                    if (viewType == 0) {
                        bindTypeName(clientInfo);
                        bindSelection(clientInfo, selectedClientInfo);
                        setupItemView(rootView, i);
                    } else {
                        bindIcon();
                        bindAddText();
                        setupItemView(rootView, i);
                    }
                }
            }
        }

        /**
         * Entity accounts get the entity caption. Every other kind gets the family caption when
         * the client is a family account or family member, and the individual caption otherwise.
         */
        private void bindTypeName(ClientInfo clientInfo) {
            clientTypeName.setText(clientInfo.getName());
            switch (clientInfo.getAccountKind()) {
                case ENTITY: {
                    clientTypeDesc.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                }
                default: {
                    if (clientInfo.isFamilyAccount() || clientInfo.isFamilyMember()) {
                        clientTypeDesc.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        clientTypeDesc.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    break;
                }
            }
        }

        private void bindSelection(ClientInfo clientInfo, ClientInfo selectedClientInfo) {
            final Context context = TaxophoneApplication.instance();
            // With no current client nothing is changed, so the row keeps its layout's default
            // background and text colors. Otherwise the two clients are compared with
            // ClientInfo.equals.
            if (selectedClientInfo != null) {
                if (selectedClientInfo.equals(clientInfo)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }
    }
}
