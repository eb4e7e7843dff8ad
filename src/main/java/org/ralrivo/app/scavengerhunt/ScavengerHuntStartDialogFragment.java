/*
 * Shows a good-luck dialog when a hunt starts, with one message for a new hunt and another for a
 * resumed one. Back and taps outside cannot close it, so its OK button is the only way to dismiss
 * it.
 */
package org.ralrivo.app.scavengerhunt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.ralrivo.app.R;

public class ScavengerHuntStartDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View view =
                this.getActivity().getLayoutInflater().inflate(R.layout.scavenger_hunt_dialog_goodluck, null);
        view.findViewById(R.id.scavenger_hunt_dialog_ok).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.scavenger_hunt_goodluck_text)).setText(
                ScavengerHuntManager.getInstance().getCurrentHunt().isNewHunt() ?
                        R.string.good_luck_new : R.string.good_luck_resume);
        builder.setView(view);

        Dialog d = builder.create();
        // This is set on the fragment, not on the Dialog, because DialogFragment uses its own
        // cancelable flag for the dialog it shows.
        setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        // make dialog itself background fully transparent
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
