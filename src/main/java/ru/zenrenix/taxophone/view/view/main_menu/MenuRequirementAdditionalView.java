/*
 * Hosts a single comment or phone view inside R.id.root and remembers its kind. handleBack can
 * then reopen the matching editor through the listener. onContentReady does nothing here.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class MenuRequirementAdditionalView extends BaseOverScrollView
{
    private Listener listener;
    private AdditionalViewType viewType;

    public enum AdditionalViewType
    {
        COMMENT,
        PHONE
    }

    public interface Listener
    {
        void openFlightEditor();
        void openCommentInput();
    }

    public MenuRequirementAdditionalView(Context context)
    {
        super(context);
        inflateLayout();
    }

    @Override
    protected void onContentReady()
    {

    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * A null view is ignored. A view of any other class is still shown, but viewType keeps its
     * previous value.
     */
    public void setAdditionalView(View view)
    {
        if (view == null)
            return;

        if (view instanceof MenuCommentView)
            viewType = AdditionalViewType.COMMENT;
        else if (view instanceof PhoneToDialView)
            viewType = AdditionalViewType.PHONE;

        showInContainer(R.id.root, view);
    }

    private void inflateLayout()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    /**
     * Back is consumed whenever a listener is set and the view is laid out, even when viewType is
     * null and no listener method is called.
     */
    public boolean handleBack() {
        if (listener == null || !isLaidOutCompat())
            return false;

        if (viewType == AdditionalViewType.COMMENT)
            listener.openCommentInput();
        else if (viewType == AdditionalViewType.PHONE)
            listener.openFlightEditor();

        return true;
    }
}
