/*
 * Lists the crew types related to a super group and lets the user pick one. The super group comes
 * from setSuperGroup or, failing that, from CrewTypeManager's current crew type, and the rows are
 * CrewTypeManager.getRelatedCrewTypes of it. A click vibrates, and 150 ms later the chosen type is
 * selected through the CrewTypeManager singleton and the listener is notified. onContentReady
 * fills the adapter and, 150 ms later, scrolls to the current selection; it skips all of this
 * while userScrolling is true. A scroll listener keeps the listener told whether the list can
 * still scroll.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewTypeManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewGroupAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import requirements.RequirementsManager;

public class CrewTypeListView extends BaseOverScrollView
{
    private RecyclerView recyclerView;
    private CrewGroupAdapter adapter;
    private CrewType superGroup;
    private Vibrator vibrator;
    private CrewTypeListView.Listener listener;
    /**
     * Set while the list is dragging or settling and cleared at idle. The smooth scrolls this
     * class starts also settle, so they set the flag too.
     */
    private boolean userScrolling;

    public interface Listener
    {
        void onBackPressed2();
        void onScrollStateChanged(boolean scrollable, boolean canScrollUp);
        void onCrewTypeChanged();
        void onSelectionConfirmed();
    }

    public CrewTypeListView(Context context)
    {
        super(context);
        initViews();
    }

    /**
     * Matches by id and skips null entries. It returns 0 when nothing is selected, the list is
     * empty or no id matches, so in those cases the list scrolls to the top.
     */
    private int findSelectedIndex(List<CrewType> crewTypes)
    {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (crewType == null || crewTypes == null || crewTypes.isEmpty())
            return 0;

        int count = crewTypes.size();
        for (int i = 0; i < count; i++) {
            CrewType type = crewTypes.get(i);
            if (type == null)
                continue;

            if (type.getId().equals(crewType.getId()))
                return i;
        }
        return 0;
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view,
                                                  this,
                                                  true);

        vibrator = (Vibrator)getContext()
                .getSystemService(Context.VIBRATOR_SERVICE);

        // recyclerView is looked up first because every later step works on it.
        findRecyclerView();
        ensureSuperGroup();
        setupAdapter();
        setupLayoutManager();
        addScrollListener();
        applyOverScrollMode(recyclerView);
    }

    private void setupAdapter() {
        adapter = new CrewGroupAdapter(getContext());
        adapter.setOnItemClickListener(this::onItemClicked);
        adapter.setPageListener(this::scrollToPositionDelayed);
    }

    private void setupLayoutManager()
    {
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new CustomLayoutManager(getContext(),
                                                          RecyclerView.VERTICAL,
                                                          false);
        recyclerView.setLayoutManager(llm);
    }

    private void ensureSuperGroup()
    {
        // A group given through setSuperGroup is kept. Otherwise the group is derived from the
        // current crew type, and it stays null when there is none, in which case getUsualGroups
        // yields an empty list.
        if (superGroup != null)
            return;

        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (crewType != null) {
            superGroup = CrewTypeManager.getInstance().getMatchingCrewType(crewType);
        }
    }

    private void findRecyclerView()
    {
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
    }

    private boolean isDifferentFromSelected(CrewType crewType)
    {
        CrewType currentType = CrewTypeManager.getInstance().getCurrentCrewType();
        // Uses equals against the current type. A null candidate counts as not different, so it is
        // never selected.
        return crewType != null && !crewType.equals(currentType);
    }

    // True when exactly one of the two crew types has requirements
    private boolean requirementsChanged(CrewType crewType)
    {
        boolean result = false;
        CrewType selectedCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if(crewType != null)
        {
            List<Requirement> crewTypeRequirements = RequirementsManager.getInstance().getRequirements(crewType);
            List<Requirement> selectedCrewRequirements = RequirementsManager.getInstance().getRequirements(selectedCrewType);
            // Null and empty lists both count as having no requirements. Example: a candidate with
            // two requirements against a current type with none gives true; if both have some, the
            // result is false even when the lists differ. A null candidate gives false.
            if((crewTypeRequirements != null && !crewTypeRequirements.isEmpty()) &&
            (selectedCrewRequirements == null || selectedCrewRequirements.isEmpty()))
            {
                result = true;
            }
            if((crewTypeRequirements == null || crewTypeRequirements.isEmpty()) &&
                    (selectedCrewRequirements != null && !selectedCrewRequirements.isEmpty()))
            {
                result = true;
            }
        }
        return result;
    }

    private void onItemSelected(int position) {
        // The groups are re-read here because this runs after the 150 ms click delay; a position
        // past the end is ignored.
        List<CrewType> groups = getUsualGroups();
        if (position > groups.size()-1)
            return;

        CrewType crewType = groups.get(position);
        if (crewType == null || !isDifferentFromSelected(crewType))
            return;

        // Computed before selectCrewType, because afterwards the current type is the candidate
        // itself and the comparison would always be false.
        boolean isRequirementsChanged = requirementsChanged(crewType);
        CrewTypeManager.getInstance().selectCrewType(crewType);

        adapter.notifyDataSetChanged();

        if(listener != null) {
            // onCrewTypeChanged fires only when requirement presence differs, while
            // onSelectionConfirmed fires on every selection that has a listener.
            if(isRequirementsChanged){
                listener.onCrewTypeChanged();
            }
            listener.onSelectionConfirmed();
        }
        scrollToPosition(position);
    }

    private void onItemClicked(int position) {
        if (isAttachedToWindow()) {
            vibrate();
        }
        // new Handler() uses the calling thread's Looper, so clicks must arrive on a thread that
        // has one. The vibration happens first, and selection follows 150 ms later.
        new Handler().postDelayed(() -> onItemSelected(position), 150);
    }

    private void scrollToPositionDirect(int position) {
        scrollToPosition(position);
    }

    private void scrollToPositionDelayed(int position) {
        // Used as the adapter's page listener; the scroll is deferred by 50 ms.
        new Handler().postDelayed(() -> scrollToPositionDirect(position), 50);
    }

    private void onGroupsLoaded(List<CrewType> listCrewType)
    {
        int position = findSelectedIndex(listCrewType);
        scrollToPosition(position);
        setScrolling(listCrewType);
    }

    private void scrollToPosition(int position) {
        // setupLayoutManager installs a CustomLayoutManager, so this cast holds. Each scroll
        // passes a fresh RecyclerView.State.
        CustomLayoutManager llm = (CustomLayoutManager)recyclerView.getLayoutManager();
        if (llm != null){
            llm.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position);
        }
    }

    private void vibrate()
    {
        if (vibrator == null || !vibrator.hasVibrator())
            return;

        // Vibrates for 15 ms, only when the device reports a vibrator.
        vibrator.vibrate(15);
    }

    private List<CrewType> getUsualGroups() {
        return superGroup != null
                ? CrewTypeManager.getInstance().getRelatedCrewTypes(superGroup)
                : new ArrayList<>();
    }

    /**
     * Reports (true, false) when the whole list fits on screen, or when the list is null or empty.
     * Example: with 3 items and visible positions 0 to 2, the report is made. In other cases
     * nothing is reported here, and the scroll listener reports instead.
     */
    private void setScrolling(List<CrewType> listCrewType)
    {
        if(listCrewType != null && !listCrewType.isEmpty())
        {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if(lm instanceof LinearLayoutManager)
            {
                int firstVisibleItemPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                int lastVisibleItemPosition = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                if(firstVisibleItemPosition == 0 && lastVisibleItemPosition == listCrewType.size()-1)
                {
                    if(listener != null)
                    {
                        listener.onScrollStateChanged(true, false);
                    }
                }
            }
        }
        else if(listener != null)
        {
            listener.onScrollStateChanged(true, false);
        }
    }

    public boolean handleBack() {
        // Returning false lets the caller handle back when there is no listener or the view is not
        // laid out yet.
        if (listener == null || !isLaidOutCompat())
            return false;

        listener.onBackPressed2();
        return true;
    }

    @Override
    protected void onContentReady()
    {
        if (userScrolling)
            return;

        // ensureSuperGroup runs again here because no group may have been resolvable at
        // construction time.
        ensureSuperGroup();

        List<CrewType> groups = getUsualGroups();
        adapter.setCrewTypes(groups);
        adapter.notifyDataSetChanged();

        // The delayed call reads the first and last visible positions from the layout manager,
        // which reflect laid-out children rather than the adapter's count.
        new Handler().postDelayed(() -> onGroupsLoaded(groups), 150);
    }

    private void addScrollListener()
    {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    userScrolling = false;
                }
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                        || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)
                {
                    userScrolling = true;
                }

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if(listener != null)
                {
                    // A list that cannot scroll at all is reported as scrollable down
                    boolean scrollable = (canScrollDown || canScrollUp) ? canScrollDown : true;
                    // Example: at the end of a long list, canScrollDown is false and canScrollUp
                    // is true, so the listener receives (false, true).
                    listener.onScrollStateChanged(scrollable, canScrollUp);
                }
            }
        });
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Takes effect on the next onContentReady, since ensureSuperGroup keeps any non-null group.
     * The adapter is not rebound here.
     */
    public void setSuperGroup(CrewType superGroup)
    {
        this.superGroup = superGroup;
    }
}
