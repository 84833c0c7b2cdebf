/*
 * newInstance gives the page its kind and listener. onCreateView builds a recycler with a linear
 * layout and an adapter, and onViewCreated calls resume. resume picks the config list that matches
 * the kind, fills the adapter and brackets the work with the listener's loading start and finish
 * calls. A row tap only tells the listener that the page was clicked and passes no position. pause
 * disposes the adapter, and resume fills it again.
 */
package dalrifen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import config.AppConfig;

import java.util.List;

import crew.Crew;

import app.base.BaseFragment;

import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

/**
 * One page of the crew pager: the nearest, best rated or favourite free crews as a list.
 */
public class CrewListFragment extends BaseFragment {

    public interface CrewListListener {
        void onLoadingStarted();

        void onLoadingFinished();

        void onListenerPageClick();

        void onScrollStateChanged(boolean isIdle, boolean canScrollFlap);
    }

    private SelectCrewPagerView.FragmentType type;
    private CrewListListener listener;
    private CrewListAdapter adapter;

    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType type, CrewListListener listener) {
        CrewListFragment fragment = new CrewListFragment();
        // Kind and listener are held in plain fields, not fragment arguments, so only newInstance
        // sets them.
        fragment.type = type;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recycler = new RecyclerView(inflater.getContext());
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new CrewListAdapter(inflater.getContext());
        adapter.setOnItemClickListener(position -> listener.onListenerPageClick());
        recycler.setAdapter(adapter);
        return recycler;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resume();
    }

    /** Reloads the page's crews from the config. */
    public void resume() {
        // Until onCreateView has made the adapter there is nothing to fill, so an earlier call is
        // skipped.
        if (adapter == null) {
            return;
        }
        listener.onLoadingStarted();
        AppConfig config = AppConfig.getInstance();
        // FEATURED shows the best rated crews and FAVORITE the favourites; any other kind, null
        // included, shows the nearest.
        List<Crew> crews = type == SelectCrewPagerView.FragmentType.FEATURED ? config.getMostRatedCrews()
                : type == SelectCrewPagerView.FragmentType.FAVORITE ? config.getFavouriteCrews() : config.getNearestCrews();
        adapter.setCrews(crews);
        adapter.notifyDataSetChanged();
        listener.onLoadingFinished();
    }

    public void pause() {
        if (adapter != null) {
            adapter.dispose();
        }
    }

    public int getCrewCount() {
        // Zero until the view exists.
        return adapter != null ? adapter.getItemCount() : 0;
    }
}
