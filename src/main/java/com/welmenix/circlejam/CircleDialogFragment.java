/*
 * Shows a confirm dialog whose message is picked by an integer id from the fragment arguments, and
 * on the proceed button calls back into the fragment registered under
 * CircleCanvasFragment.CCFRAGMENT_TAG. onAttach looks that fragment up and casts it to
 * positiveButtonClicked, so it must be added under that tag and implement the interface before the
 * dialog attaches. onCreateDialog stores the id in a field, and the positive listener later uses
 * it to choose doOnId0, doOnId1 or doOnId2. The cancel button only cancels the dialog.
 */
package com.welmenix.circlejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class CircleDialogFragment extends DialogFragment {

    int dialogMessageId;

    @Override
    public void onAttach(Activity a){
        super.onAttach(a);
        FragmentActivity fa = (FragmentActivity) a;
        Fragment ccf = fa.getSupportFragmentManager().findFragmentByTag(CircleCanvasFragment.CCFRAGMENT_TAG);
        // If no fragment has that tag, the listener is null; a fragment of another type makes this
        // cast throw ClassCastException during attach.
        doOnPositiveListener = (positiveButtonClicked) ccf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Bundle.getInt returns 0 for a missing key, so arguments without this key give the
        // clear-temp message and the doOnId0 callback.
        dialogMessageId = getArguments().getInt(getString(R.string.DIALOG_DEFAULT_KEY));

        String dialogMessage ="";

        // An id outside 0 to 2 leaves the message as the empty string.
        switch(dialogMessageId){
            case 0:
                dialogMessage = getString(R.string.dialog_message_clear_temp);
                break;
            case 1:
                dialogMessage = getString(R.string.dialog_message_new_circle);
                break;
            case 2:
                dialogMessage = getString(R.string.dialog_message_new_circle);
                break;
        }

        builder.setMessage(dialogMessage);
        builder.setNegativeButton(getString(R.string.dialog_cancel), negativeButtonListener);
        builder.setPositiveButton(getString(R.string.dialog_proceed), positiveButtonListener);

        return builder.create();
    }

    DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For an id outside 0 to 2 no callback runs, and the button only closes the dialog.
            switch(dialogMessageId) {
                case 0:
                    doOnPositiveListener.doOnId0();
                    break;
                case 1:
                    doOnPositiveListener.doOnId1();
                    break;
                case 2:
                    doOnPositiveListener.doOnId2();
                    break;
            }
        }
    };

    positiveButtonClicked doOnPositiveListener;

    public interface positiveButtonClicked {
        void doOnId0();
        void doOnId1();
        void doOnId2();
    }
}
