/*
 * Abstract base for tag fragments. It declares the events a host activity can pass to the current
 * one: back press, settings menu choice, scan start and stop, filter changes, clear and sort.
 */
package com.veltafen.beaconmanager.Fragments;

import android.app.Fragment;
import android.view.MenuItem;

import com.veltafen.beaconmanager.Activities.BeaconsList;

import java.util.List;

public abstract class TagsBaseFragment extends Fragment {

    public abstract void onBackPressed();
    public abstract void onSettingsItemSelected(MenuItem item);
    public abstract void onStartScan();
    public abstract void onStopScan();
    public abstract void onAppliedFiltersUpdated(List<BeaconsList.Filter> appliedFilters);
    public abstract void onClear();
    public abstract void onSortList(int sortType);

}
