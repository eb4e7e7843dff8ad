/*
 * Shows a non-cancelable dialog with "score / total" text and an OK button, which dismisses the
 * dialog and reports to the listener. Score and total survive recreation through
 * onSaveInstanceState. The listener is recovered from the target fragment, which therefore has to
 * implement ScavengerHuntDialogListener.
 */
package org.ralrivo.app.scavengerhunt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.ralrivo.app.R;

/**
 * Shows the final score; setScore and setListener must be called before showing, since
 * onCreateDialog and onClick read those fields. A dialog that the activity recreates gets the
 * score back from its saved state and the listener from its target fragment.
 */
public class ScavengerHuntCompleteDialogFragment extends DialogFragment implements View.OnClickListener {
    private ScavengerHuntDialogListener listener;
    private int score;
    private int total;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        if (savedInstance != null) {
            this.score = savedInstance.getInt("score");
            this.total = savedInstance.getInt("total");
            // If no target fragment is set, the listener becomes null and OK only dismisses. A
            // target that does not implement the interface makes this cast throw
            // ClassCastException.
            this.listener = (ScavengerHuntDialogListener) getTargetFragment();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.scavenger_hunt_dialog_congratulations, null);
        dialogView.findViewById(R.id.scavenger_hunt_dialog_ok).setOnClickListener(this);
        TextView scoreTextView = (TextView) dialogView.findViewById(R.id.scavenger_hunt_dialog_score);
        scoreTextView.setText(this.score + " / " + this.total);
        builder.setView(dialogView);
        Dialog d = builder.create();
        // The fragment-level flag blocks dismissal with the back button, and the next line blocks
        // taps outside the dialog, leaving OK as the only way to close it.
        setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        // Replaces the default dialog window background with a transparent one, so only the
        // inflated layout is drawn.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the callback runs, and the listener receives this
        // fragment as its argument.
        dismiss();
        if (this.listener != null) {
            this.listener.onScavengerHuntCompleteClickOk(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("score", this.score);
        outState.putInt("total", this.total);
    }

    public void setListener(ScavengerHuntDialogListener listener) {
        this.listener = listener;
    }

    public void setScore(int score, int total) {
        this.score = score;
        this.total = total;
    }

}
