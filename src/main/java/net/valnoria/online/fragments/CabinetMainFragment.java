/*
 * Builds the cabinet menu screen: it inflates a layout of six buttons and gives each a click
 * listener that asks the hosting listener to swap the cabinet page to another fragment class. No
 * state is kept beyond the inflated view, and all navigation goes through mListener, which comes
 * from BaseFragment.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.online.R;
import net.valnoria.online.ViewPagerAdapter;

/**
 * Menu screen. Every button calls replaceFragment with the same first argument ITEM_CABINET and
 * this class as the last argument; only the target fragment differs.
 */
public class CabinetMainFragment extends BaseFragment {

    /**
     * A public no-argument constructor is kept because the Android framework re-creates fragments
     * by reflection, for example after a configuration change.
     */
    public CabinetMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_cabinet_main, container, false);
        v.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener can be null while the fragment is not attached to a host, and a click
                // in that window is then ignored rather than throwing.
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetLoginFragment.class, CabinetMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetRequestFragment.class, CabinetMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, PayFragment.class, CabinetMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, ContactsFragment.class, CabinetMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetFeedbackFragment.class, CabinetMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_nettest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, NetworkTestFragment.class, CabinetMainFragment.class);
                }
            }
        });
        return v;
    }
}
