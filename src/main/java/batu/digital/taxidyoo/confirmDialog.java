/*
 * Yes/no dialog asking whether to end the trip. It acts on neither answer itself but reports each
 * one to the host activity through NoticeDialogListener, passing itself so the host can tell which
 * dialog answered.
 */
package batu.digital.taxidyoo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class confirmDialog extends DialogFragment {

    /**
     * The activity that shows this dialog implements it to hear which button was touched.
     * */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is read from the host each time the dialog is built, so the activity that
        // shows it must implement NoticeDialogListener or this cast throws ClassCastException.
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setMessage("Аяллыг дуусгах уу?")
                .setPositiveButton("Тийм", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The AlertDialog closes itself after either button's handler returns.
                        listener.onDialogPositiveClick(confirmDialog.this);
                    }
                })
                .setNegativeButton("Үгүй", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(confirmDialog.this);
                    }
                })
                .create();
    }
}
