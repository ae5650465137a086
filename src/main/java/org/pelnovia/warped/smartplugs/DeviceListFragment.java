/*
 * Shows all devices in a pull-to-refresh list and keeps it current through the event bus. onCreate
 * builds the adapter from the saved list or an empty one, and onCreateView wires the RecyclerView
 * and restores the scroll position. Each onResume registers on the bus and posts a
 * LoadDevicesEvent, whose Done handler swaps the adapter's list. Row taps go to the host activity,
 * which must implement OnDeviceListFragmentInteractionListener; switch taps post a
 * SwitchDeviceStateEvent. Saved state holds the device list plus the first visible row and its
 * pixel offset.
 */
package org.pelnovia.warped.smartplugs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.pelnovia.warped.smartplugs.events.LoadDevicesEvent;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEventError;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEvent;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventDone;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventError;

import timber.log.Timber;

public class DeviceListFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
                   OnDeviceClickListener {

    /**
     * Bundle keys for the device list and for the scroll position, stored as the first visible
     * row's index and its top offset in pixels.
     */
    private static final String STATE_DEVICES = "state-devices";
    private static final String STATE_POSITIONINDEX = "state-positionindex";
    private static final String STATE_POSITIONOFFSET = "state-positionoffset";

    // FIELDS

    private DeviceListAdapter mAdapter;
    /**
     * Always polls with the same parameterless LoadDevicesEvent, so, unlike on the detail screen,
     * the event is never replaced.
     */
    private final EventPoller<LoadDevicesEvent> mEventPoller =
            new EventPoller<>(new LoadDevicesEvent());
    private LinearLayoutManager mLayoutManager;
    private OnDeviceListFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to a host that does not implement the listener fails at once, before any row
        // can be tapped.
        if (activity instanceof OnDeviceListFragmentInteractionListener) {
            mListener = (OnDeviceListFragmentInteractionListener) activity;
            mEventPoller.onAttach(activity);
        }
        else {
            Timber.e("onAttach: %s must implement OnDeviceListFragmentInteractionListener.",
                    activity.toString());
            throw new RuntimeException(
                    activity.toString() + " must implement OnDeviceListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty, so no rows show until the first load completes; a recreated fragment
        // reuses the saved list instead.
        ArrayList<Device> savedDevices = new ArrayList<Device>();

        if (savedInstanceState != null) {
            savedDevices = savedInstanceState.getParcelableArrayList(STATE_DEVICES);
        }

        mAdapter = new DeviceListAdapter(savedDevices, this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        // UI
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutDeviceList);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = view.findViewById(R.id.recyclerViewDeviceList);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(view.getContext());

        // Restores the scroll position saved in onSaveInstanceState. For example, row 5 with
        // offset -40 puts the top of row 5 40 px above the list's padded top.
        if (savedInstanceState != null) {
            final int positionIndex = savedInstanceState.getInt(STATE_POSITIONINDEX, 0);
            final int positionOffset = savedInstanceState.getInt(STATE_POSITIONOFFSET, 0);

            mLayoutManager.scrollToPositionWithOffset(positionIndex, positionOffset);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // This is the top-level screen, so the up arrow is hidden; a missing support action bar
        // only logs a warning.
        getActivity().setTitle(R.string.device_list);
        final AppCompatActivity appCompatActivity = getActivity() instanceof AppCompatActivity ?
                (AppCompatActivity) getActivity() : null;

        if (appCompatActivity != null) {
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            else {
                Timber.w("onCreateView: activity.getSupportActionBar() returned null.");
            }
        }
        else {
            Timber.w("onCreateView: activity is not an instance of AppCompatActivity.");
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mSwipeRefreshLayout = null;
        mAdapter = null;
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventPoller.onPause();

        // Pairs with the register call in onResume, so list results arrive only while the fragment
        // is resumed.
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        BusProvider.getBus().post(new LoadDevicesEvent());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers on the bus first, so the reply to the load posted by onRefresh reaches this
        // fragment.
        BusProvider.getBus().register(this);

        mEventPoller.onResume(getActivity());
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the list lets a recreated fragment show devices at once, before its new load
        // finishes.
        outState.putParcelableArrayList(STATE_DEVICES, mAdapter.getDevices());

        // The layout manager and list exist only after onCreateView, so state saved before then
        // holds just the device list.
        if (mLayoutManager != null && mRecyclerView != null) {
            final int positionIndex = mLayoutManager.findFirstVisibleItemPosition();
            // the first visible item is the first attached child view
            final View startView = mRecyclerView.getChildAt(0);
            // The offset is the first child's top minus the list's top padding. A row whose top is
            // at 20 px in a list padded by 60 px gives -40, meaning the row is partly scrolled
            // out.
            final int positionOffset = (startView != null) ?
                    (startView.getTop() - mRecyclerView.getPaddingTop()) : 0;

            outState.putInt(STATE_POSITIONINDEX, positionIndex);
            outState.putInt(STATE_POSITIONOFFSET, positionOffset);
        }
    }

    @Override
    public void onClick(Device device) {
        mListener.onShowDevice(device);
    }

    @Override
    public void onClickSwitch(Device device) {
        // Only a request is posted. The row's state changes only after the next list load; until
        // then a failed request sets the tapped switch back.
        BusProvider.getBus().post(new SwitchDeviceStateEvent(device));
    }

    @Subscribe
    public void onLoadDevicesEventDone(LoadDevicesEventDone event) {
        // The new list replaces the old one and also becomes what onSaveInstanceState stores.
        mAdapter.setDevices(event.getDevices());
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onLoadDevicesEventError(LoadDevicesEventError event) {
        mSwipeRefreshLayout.setRefreshing(false);

        SnackBarFactory.showSnackBar(this, event.getErrorMessage());
    }

    @Subscribe
    public void onSwitchDeviceStateEventDone(SwitchDeviceStateEventDone event) {
        // Success only stops the spinner; rows keep their state until the next list load.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onSwitchDeviceStateEventError(SwitchDeviceStateEventError event) {
        mSwipeRefreshLayout.setRefreshing(false);
        // Rebinds every row from the unchanged list, which is what the onClickSwitch comment
        // relies on to set the tapped switch back.
        mAdapter.notifyDataSetChanged();

        SnackBarFactory.showSnackBar(this, event.getErrorMessage());
    }
}
