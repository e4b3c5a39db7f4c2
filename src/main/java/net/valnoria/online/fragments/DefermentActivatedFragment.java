/*
 * Shows a dialog confirming an activated payment deferment: the number of hours requested and the
 * remaining service time, which arrives in seconds and is split into hours and minutes.
 * newInstance stores both values as fragment arguments so they survive re-creation, and
 * onCreateDialog reads them back.
 */
package net.valnoria.online.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.valnoria.online.R;
import net.valnoria.online.Utils;

public class DefermentActivatedFragment extends DialogFragment {

    private static final String KEY_HOURS = "hours";
    private static final String KEY_SECONDS = "seconds";

    public static DefermentActivatedFragment newInstance(final int hours, final long seconds) {
        final Bundle args = new Bundle();
        args.putInt(KEY_HOURS, hours);
        args.putLong(KEY_SECONDS, seconds);
        final DefermentActivatedFragment f = new DefermentActivatedFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // Arguments exist only when the fragment is built through newInstance, and one created any
        // other way fails here with a RuntimeException.
        if(args==null) throw new RuntimeException("Construct DefermentActivatedFragment using newInstance()");
        final int hours = args.getInt(KEY_HOURS);
        final long seconds = args.getLong(KEY_SECONDS);
        // Whole hours and leftover minutes, with the remaining seconds dropped: 5430 s gives 1
        // hour and (5430 % 3600) / 60 = 30 minutes.
        final int serviceHours = (int)(seconds / 3600);
        final int serviceMinutes = (int)((seconds % 3600) / 60);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_deferment_activated, null);
        final Resources resources = getResources();
        TextView hoursRequested = view.findViewById(R.id.hours_requested);
        // Utils.chooseUnit returns a string resource id picked by the count, so the unit word
        // agrees with the number.
        hoursRequested.setText(resources.getString(R.string.deferpay_service_activated, hours, resources.getString(Utils.chooseUnit(hours, Utils.UNIT_HOUR))));
        TextView hoursRemain = view.findViewById(R.id.hours);
        hoursRemain.setText(resources.getString(Utils.chooseUnit(serviceHours, Utils.UNIT_FHOUR), serviceHours));
        TextView minutesRemain = view.findViewById(R.id.minutes);
        // Zero minutes leaves the minutes line blank, so 7200 s reads as 2 hours only.
        if(serviceMinutes==0) minutesRemain.setText("");
        else minutesRemain.setText(resources.getString(Utils.chooseUnit(serviceMinutes, Utils.UNIT_FMINUTE), serviceMinutes));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

}
