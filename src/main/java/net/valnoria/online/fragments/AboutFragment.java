package net.valnoria.online.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.valnoria.online.R;
import net.valnoria.online.Utils;

public class AboutFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view is inflated without a parent because the dialog supplies its own container.
        View view = inflater.inflate(R.layout.fragment_about, null);

        TextView textView = view.findViewById(R.id.version);
        textView.setText(getString(R.string.text_version, "1.14"));
        textView = view.findViewById(R.id.build);
        textView.setText(Utils.getDate(1694005151680L, getString(R.string.text_build)));
        textView = view.findViewById(R.id.copyright);
        textView.setText(Utils.getDate(1694005151680L, getString(R.string.copyright)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view)
                .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // OK only dismisses the dialog.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
