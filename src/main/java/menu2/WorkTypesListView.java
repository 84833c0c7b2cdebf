/*
 * Lists special transport work types and stores the one the user taps. Each attach to the window
 * shows the progress bar and requests the work types from AppPreferences. onWorkTypesLoaded
 * filters them and fills the adapter, while onLoadError shows the empty message and reports the
 * error. A tap is handled 100 ms later: it removes the previous work type's requirements from
 * RequirementsManager, stores the new type and clears the crew type flag. If isRequestComplete
 * allows it, it also sends an order update.
 */
package menu2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import logging.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import menu.MenuFooterState;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.adapters.WorkTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class WorkTypesListView extends BaseOverScrollView
{
	private ProgressBar progressBar;
	private TextView emptyView;
	private RecyclerView recyclerView;
	private TextView titleView;
	private WorkTypeAdapter adapter;
	private WorkTypeListener listener;
	private final s8.a_2 disposables = new s8.a_2();

	public WorkTypesListView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
		bindViews();
		setTitle();
		createAdapter();
	}

	private void createAdapter()
	{
		adapter = new WorkTypeAdapter();
	}

	private void showWorkTypes(List<SpecialTransportConfig> configs)
	{
		List<SpecialTransportConfig> list;

		// A null result is shown as an empty list instead of being passed to the adapter.
		if (configs == null)
		{
			list = new ArrayList<>();
		}
		else
		{
			list = configs;
		}

		adapter.setWorkTypes(list);
		// The click listener is set again on every load, so taps always go through
		// scheduleSelection.
		adapter.setOnItemClickListener(this::scheduleSelection);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void setTitle()
	{
		titleView.setText(R.string.special_transport_request_type_header);
	}

	private void bindViews()
	{
		titleView = (TextView) findViewById(R.id.view_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		progressBar = (ProgressBar) findViewById(R.id.load_progressbar);
		emptyView = (TextView) findViewById(R.id.empty_list);
		emptyView.setText(R.string.work_types_empty_list);
	}

	private static void onOrderSaved(SpecialTransportOrder order) throws Exception{}

	private static void logError(Throwable e) throws Exception
	{
		ErrorReporter.getInstance().report(e);
	}

	private void onWorkTypesLoaded(List<SpecialTransportConfig> configs) throws Exception
	{
		progressBar.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		// The list is filtered through AppPreferences before display, so the adapter shows only
		// the filtered work types.
		configs = AppPreferences.getInstance().filterWorkTypes(configs);
		showWorkTypes(configs);
	}

	private void onLoadError(Throwable e) throws Exception
	{
		progressBar.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		ErrorReporter.getInstance().report(e);
	}

	private void onWorkTypeSelected(int position)
	{
		// The reset runs before the bounds check, so it happens even when the position is rejected
		// and the method returns early.
		AppPreferences.getInstance().resetWorkTypeSelection();
		List<SpecialTransportConfig> configs = AppPreferences.getInstance().getWorkTypes();

		if (configs == null || position < 0 || position >= configs.size())
		{
			return;
		}

		SpecialTransportConfig config = configs.get(position);

		if (config != null)
		{
			// Read before setSelectedWorkType so the old type's requirements can still be found
			// and removed from RequirementsManager.
			SpecialTransportConfig prevConfig = AppPreferences.getInstance().getSelectedWorkType();

			if (prevConfig != null)
			{
				List<Requirement> oldRequirement = prevConfig.getRequirements();

				if (oldRequirement != null && !oldRequirement.isEmpty())
				{
					RequirementsManager.getInstance().removeRequirements(oldRequirement);
				}
			}

			AppPreferences.getInstance().setSelectedWorkType(config);
			// CrewTypeSelectionView.confirmSelection sets this flag back to true when a crew type
			// is confirmed.
			AppPreferences.getInstance().setCrewTypeSelected(false);
		}

		adapter.notifyDataSetChanged();
		saveOrder();
	}

	private void saveOrder()
	{
		// The order update is sent only when isRequestComplete allows it; its success handler does
		// nothing, and failures go to logError.
		if (isRequestComplete())
		{
			s8.b_2 disposable = AppPreferences.getInstance().updateOrder()
					.D(Schedulers.io())
					.u(AndroidSchedulers.mainThread())
					.B(WorkTypesListView::onOrderSaved, WorkTypesListView::logError);

			disposables.a(disposable);
		}
	}

	private void loadWorkTypes()
	{
		progressBar.setVisibility(VISIBLE);
		recyclerView.setVisibility(GONE);

		s8.b_2 disposable = AppPreferences.getInstance().fetchWorkTypes()
				.D(Schedulers.io())
				.u(AndroidSchedulers.mainThread())
				.B(this::onWorkTypesLoaded, this::onLoadError);

		disposables.a(disposable);
	}

	private boolean isRequestComplete()
	{
		AppPreferences appPreferences = AppPreferences.getInstance();
		SpecialTransportOrder appPrefsOrder = appPreferences.getOrder();
		boolean ret;

		// With a stored order and an active order, the request counts as complete only when the
		// order has at least one item; an active order with no items gives false, so no update is
		// sent. Without an order, or without an active order, it returns true.
		if (appPrefsOrder != null && appPreferences.hasActiveOrder())
		{
			ret = !appPrefsOrder.getItems().isEmpty();
		}
		else
		{
			ret = true;
		}

		return ret;
	}

	private void scheduleSelection(final int position)
	{
		// The no-argument Handler uses the calling thread's Looper. Each tap posts its own delayed
		// call, so two quick taps both run onWorkTypeSelected.
		Handler handler = new Handler();
		handler.postDelayed(() -> WorkTypesListView.this.onWorkTypeSelected(position), 100L);
	}

	public boolean openRequestSelection()
	{
		// Returns false when no listener is set or the view is not laid out yet. Otherwise it asks
		// for SELECTING_SPECIAL_TRANSPORT_REQUEST and returns true.
		if (listener == null || !super.isLaidOutCompat())
		{
			return false;
		}

		listener.onSelectionRequested(MenuFooterState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// loadWorkTypes does not hide the empty message itself, so a message left by an earlier
		// failed load is cleared here before every reload.
		emptyView.setVisibility(GONE);
		loadWorkTypes();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (disposables != null && !disposables.k())
		{
			disposables.f();
		}

		super.onDetachedFromWindow();
	}

	@Override
	protected void onContentReady()
	{
	}

	public void setListener(WorkTypeListener listener)
	{
		this.listener = listener;
	}

	public interface WorkTypeListener
	{
		void onSelectionRequested(MenuFooterState state);
	}
}
