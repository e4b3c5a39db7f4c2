/*
 * Shows a five-star dialog for rating a call and reports the result to mListener when the dialog
 * goes away. Tapping a star or dragging across the stars picks an index. touchHandler then tints
 * the stars up to that index and shows the matching description. The OK button is disabled when
 * the dialog is shown and enabled on the first pick. Only OK copies the picked index into mRate,
 * so any other dismissal reports STAR_NOT_CHOSEN.
 */
package net.valnoria.online.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.valnoria.online.R;
import net.valnoria.online.TintableImageView;
import net.valnoria.online.fragments.BaseNoticeDialogFragment;

public class CallEvaluationFragment extends BaseNoticeDialogFragment {

    public static final int STAR_INDEX_PENDING = -1;
    /**
     * The rate reported when the dialog closes without OK.
     */
    public static final int STAR_NOT_CHOSEN = -2;
    private TextView mQualityDescView;
    /**
     * Zero-based index of the picked star, from 0 to 4, or STAR_NOT_CHOSEN before any pick.
     */
    private int mChosenStarIndex;
    private TintableImageView[] mStars;

    private static final int[] STARS_ID = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
    private static final int[] EVAL_ID = {R.string.text_eval_eval1, R.string.text_eval_eval2, R.string.text_eval_eval3,
            R.string.text_eval_eval4, R.string.text_eval_eval5};

    private Button mButtonOK;

    /**
     * The value reported in onDismiss; only the OK button sets it.
     */
    private int mRate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.fragment_call_evaluation, null);
        mQualityDescView = dialogView.findViewById(R.id.quality_desc);
        mStars = new TintableImageView[STARS_ID.length];
        // Reset each time the dialog is created, so a recreated dialog starts unrated.
        mChosenStarIndex = STAR_NOT_CHOSEN; // reset selection
        mRate = STAR_NOT_CHOSEN;

        for (int i = 0; i < STARS_ID.length; i++) {
            TintableImageView star = dialogView.findViewById(STARS_ID[i]);
            mStars[i] = star;
            // The tag holds the star's index, which onClick reads back.
            star.setTag(i);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mChosenStarIndex = (Integer) view.getTag();
                    touchHandler(mChosenStarIndex);
                }
            });
            star.setOnTouchMoveListener(new TintableImageView.OnTouchMoveListener() {
                @Override
                public void onTouchMove(int index) {
                    // Drag selection uses the index the view supplies instead of the tag.
                    mChosenStarIndex = index;
                    touchHandler(index);
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mRate = mChosenStarIndex;
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, so it is looked up here and
                // disabled until a star is picked.
                mButtonOK = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                mButtonOK.setEnabled(false);
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (null != mListener) {
            // Reports through the positive-click callback with a null dialog, whichever way the
            // dialog was closed.
            mListener.onDialogPositiveClick(null, mRate);
        }
    }

    /**
     * Example: pos 2 tints stars 0 to 2 with the accent color and stars 3 and 4 grey, then shows
     * the third description; pos must be from 0 to 4.
     */
    private void touchHandler(int pos) {
        Resources res = getResources();
        int colorAccent = res.getColor(R.color.colorAccent);
        int colorGrey3 = res.getColor(R.color.colorGrey3);

        int i;
        for (i = 0; i <= pos; i++) {
            mStars[i].setColorFilter(colorAccent);
        }
        for (; i < STARS_ID.length; i++) {
            mStars[i].setColorFilter(colorGrey3);
        }
        mQualityDescView.setText(EVAL_ID[pos]);

        // Null when a star is picked before onShow has run.
        if (null != mButtonOK) {
            mButtonOK.setEnabled(true);
        }
    }
}
