package net.valnoria.online.fragments;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that reports its result to the host activity, which implements NoticeDialogListener.
 */
public class BaseNoticeDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(String tag, Object value);
    }

    protected NoticeDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not listen leaves mListener null, and the result is dropped.
        mListener = context instanceof NoticeDialogListener ? (NoticeDialogListener) context : null;
    }
}
