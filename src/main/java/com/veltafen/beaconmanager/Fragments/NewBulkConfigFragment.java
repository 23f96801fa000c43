/*
 * Builds the "Bulk Config" screen as a two-tab header over a ViewPager, with one BulkConfig page
 * per tab. onCreateView sets the host activity's toolbar and adds the "Export Config" and "Load
 * Config" tabs, whose content class is a plain Fragment. The ViewPager with CsvPagerAdapter
 * supplies the real pages. setListeners then keeps the two in step: swiping sets the tab, and
 * tapping a tab sets the page.
 */
package com.veltafen.beaconmanager.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.veltafen.beaconmanager.Activities.BulkConfigActivity;
import com.veltafen.beaconmanager.R;

public class NewBulkConfigFragment extends Fragment {
    private ViewPager viewPager;
    private CsvPagerAdapter adapter;
    private FragmentTabHost mTabHost;

    public static NewBulkConfigFragment newInstance(){
        NewBulkConfigFragment newBulkConfigFragment = new NewBulkConfigFragment();
        return newBulkConfigFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_bulk_config, container, false);

        // The toolbar belongs to the activity, so the title and back arrow set here apply to the
        // whole screen; tapping the arrow goes back.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.app_bar);
        toolbar.setTitle("Bulk Config");
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        // The tab host only acts as an indicator row here; the page content comes from the
        // ViewPager adapter.
        mTabHost.setup(getActivity(), getFragmentManager());
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("Export Config"), Fragment.class,null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("Load Config"), Fragment.class,null);

        // Child indices 0 and 1 follow the order of the addTab calls above.
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView tv1 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);
        tv1.setTextColor(Color.WHITE);
        // The child fragment manager makes this fragment the owner of the pager's pages.
        adapter = new CsvPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);


        setListeners();
        return view;
    }

    private void setListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position and tab index match because both are ordered Export, then Load.
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int currentPositon = mTabHost.getCurrentTab();
                viewPager.setCurrentItem(currentPositon);
            }
        });

    }

    /**
     * FragmentStatePagerAdapter can destroy pages and call getItem again later, so the page at
     * position 1 reads BulkConfigActivity.comboID at each creation.
     */
    public class CsvPagerAdapter extends FragmentStatePagerAdapter{
        /**
         * getPageTitle indexes this array by position, so any array passed to setTitles needs at
         * least two entries.
         */
        String[] titles = new String[2];
        Bundle bundle;

        public CsvPagerAdapter(FragmentManager fm) {
            super(fm);
            titles[0] = "Export Config";
            titles[1] = "Load Config";
        }

        @Override
        public Fragment getItem(int position) {
            // Only the "Load Config" page gets BulkConfigActivity.comboID, and only when it is not
            // null; page 0 gets a plain instance.
            if (position==1){
                BulkConfig bulkConfig = BulkConfig.newInstance();
                if (com.veltafen.beaconmanager.Activities.BulkConfigActivity.comboID != null){
                    bulkConfig.addBeaconToUpdate(BulkConfigActivity.comboID);
                }
                return bulkConfig;
            }
            else
                return BulkConfig.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // Fixed at 2 to match the two tabs; changing it requires matching tabs and titles.
            return 2;
        }

        public void setTitles(String [] name){
            titles = name;
        }
    }
}
