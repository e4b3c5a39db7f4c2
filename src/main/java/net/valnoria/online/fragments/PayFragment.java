/*
 * Shows the payment instructions page by inflating the fragment_pay layout; it has no state or
 * behaviour of its own.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.online.R;

/**
 * Tells how to pay for the account; text only.
 */
public class PayFragment extends BaseFragment {

    public PayFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pay, container, false);
    }
}
