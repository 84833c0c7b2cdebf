/*
 * Shows one crew in a CrewInfoView. newInstance stores the crew and the selection listener in
 * fields. onViewCreated binds the view, hands it the listener through setOrder and then fills it.
 * showAvailableCrew therefore works only after the view is bound, and dismissCrewSelection
 * disposes the listener it was given.
 */
package dalrifen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import crew.Crew;

import app.selection.CrewSelectionListener;

import app.base.BaseFragment;

public class AvailableCrewFragment extends BaseFragment {
    private CrewInfoView crewInfoView;

    private Crew crew;
    private CrewSelectionListener listener;

    public void dismissCrewSelection() {
        listener.dispose();
    }

    public void showAvailableCrew() {
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.onContentReady();
    }

    /**
     * The crew and listener live only in fields. A fragment rebuilt through the empty constructor
     * starts with both null.
     */
    public static AvailableCrewFragment newInstance(Crew crew, CrewSelectionListener listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crew = crew;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindCrewInfoView(view);
        showAvailableCrew();
    }

    private void bindCrewInfoView(View view) {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        crewInfoView.setOrder(listener);
    }
}
