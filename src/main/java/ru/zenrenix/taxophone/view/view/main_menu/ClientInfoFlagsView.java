/*
 * Answers client-flag questions for subclasses by reading the current ClientInfo from
 * ClientInfoProvider's singleton on every call, with nothing cached, so each answer reflects the
 * provider at that moment. Every method returns false while no client info is loaded, so
 * subclasses can call them before data arrives without null checks of their own.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import clientinfo.ClientInfoProvider;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public abstract class ClientInfoFlagsView extends BaseOverScrollView {

    public ClientInfoFlagsView(Context context) {
        super(context);
    }

    /**
     * Returns true only when client info exists and reports the feature; a null client info gives
     * false instead of a NullPointerException.
     */
    protected boolean isFeatureOneEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.isFeatureOneEnabled() : false;
    }

    protected boolean isFeatureTwoEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFeatureTwoEnabled();
    }

    protected boolean isFeatureThreeEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFeatureThreeEnabled();
    }

    protected boolean isFeatureFourEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if(clientInfo != null) {
            return clientInfo.isFeatureFourEnabled();
        }
        else {
            return false;
        }
    }

    protected boolean isFeatureFiveEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // Feature five also depends on feature three. isFeatureThreeEnabled fetches client info
        // again on its own, so the result is true only when the client info is present, feature
        // three is on and feature five is on.
        return clientInfo != null && isFeatureThreeEnabled() && clientInfo.isFeatureFiveEnabled();
    }

    /**
     * Reads the entity flag, so business clients are those that ClientInfo marks as entities.
     */
    protected boolean isBusinessClient() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isEntity();
    }

    protected boolean isIndividualClient() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isIndividual();
    }

    /**
     * Member and owner are read from two separate ClientInfo flags; this class does not enforce
     * that only one of them is set.
     */
    protected boolean isFamilyMemberClient() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyMember();
    }

    protected boolean isFamilyOwnerClient() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyOwner();
    }

    /**
     * The family's shared account is switched on for the client.
     */
    protected boolean isFamilyAccountEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyEnabled();
    }

    /**
     * The client belongs to a family group.
     */
    protected boolean hasFamilyGroup() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.hasGroup();
    }
}
