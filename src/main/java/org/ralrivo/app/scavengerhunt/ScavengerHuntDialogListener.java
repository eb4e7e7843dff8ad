/*
 * Callback for when the player confirms the hunt-complete dialog.
 */
package org.ralrivo.app.scavengerhunt;

import android.support.v4.app.DialogFragment;

public interface ScavengerHuntDialogListener {
    void onScavengerHuntCompleteClickOk(DialogFragment dialog);
}
