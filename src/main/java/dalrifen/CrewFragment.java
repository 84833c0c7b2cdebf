package dalrifen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.base.BaseFragment;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * One order of a special-transport bundle as a pager page: the crew doing it, found among the
 * bundles' orders by the id given to newInstance.
 */
public class CrewFragment extends BaseFragment {
    private CrewInfoView crewInfoView;

    private long orderId;

    public static CrewFragment newInstance(long orderId) {
        CrewFragment fragment = new CrewFragment();
        fragment.orderId = orderId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        crewInfoView = view.findViewById(R.id.order_crew_info);
        onDetached();
    }

    /**
     * Shows the order's crew as the bundles now have it; before the page has its view, nothing.
     */
    public void onDetached() {
        if (crewInfoView == null) {
            return;
        }
        for (List<SpecialTransportOrder> orders : AppPreferences.getInstance().getOrdersByBundle().values()) {
            for (SpecialTransportOrder order : orders) {
                if (order.getId() == orderId) {
                    crewInfoView.setAvailableCrew(order.getCrew());
                }
            }
        }
    }
}
