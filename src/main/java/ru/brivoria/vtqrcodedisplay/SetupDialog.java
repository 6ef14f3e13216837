/*
 * Modal settings dialog for the server port. SetupDialog hands the current address and port to a
 * SetupDialogFragment through its arguments bundle. The fragment fills edit fields from the
 * bundle, writes the entered port back on OK, and reports OK or cancel through a listener. The
 * wrapper's listener copies the bundle values into ipAddr and tcpPort, then forwards the result,
 * with itself as the source, to the caller's listener.
 */
package ru.brivoria.vtqrcodedisplay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class SetupDialog {

    public interface DialogResultListener {
        void onDialogResult(SetupDialog setupDialog, int result);
    }

    /**
     * Static, so the most recent constructor call sets the manager that every instance uses.
     */
    private static FragmentManager mFragmentManager = null;
    /**
     * Also static; each showDialog call replaces it, so only the latest caller receives results.
     */
    public static DialogResultListener mOnDialogResultListener = null;

    public String ipAddr = "";
    public int tcpPort = 0;

    public static final int DIALOG_RESULT_CANCEL = 0;
    public static final int DIALOG_RESULT_OK = 1;

    SetupDialog(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * The caller sets ipAddr and tcpPort before calling, since they become the fragment's initial
     * values.
     */
    public void showDialog(DialogResultListener onDialogResultListener) {
        mOnDialogResultListener = onDialogResultListener;

        SetupDialogFragment fragment = new SetupDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ip", ipAddr);
        bundle.putInt("port", tcpPort);
        fragment.setArguments(bundle);

        fragment.setOnDialogResultListener(new DialogResultListener() {
            @Override
            public void onDialogResult(SetupDialog setupDialog, int result) {
                if(result == DIALOG_RESULT_OK)
                {
                    // OK writes only the port into the bundle, so ipAddr comes back exactly as it
                    // was passed in.
                    ipAddr = fragment.getArguments().getString("ip");
                    tcpPort = fragment.getArguments().getInt("port");
                }
                if(mOnDialogResultListener != null) {
                    mOnDialogResultListener.onDialogResult(SetupDialog.this, result);
                }
            }
        });

        fragment.show(mFragmentManager, "SetupDialogFragment");
    }

    public static class SetupDialogFragment extends DialogFragment {

        EditText ipAddrEditText, tcpPortEditText;
        /**
         * Set only through setOnDialogResultListener; every callback checks it for null before
         * calling.
         */
        DialogResultListener mOnDialogResultListener = null;

        public void setOnDialogResultListener(DialogResultListener onDialogResultListener) {
            mOnDialogResultListener = onDialogResultListener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Настройка");
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.setup_dialog_fragment_layout, null);
            Button btn = dialogView.findViewById(R.id.buttonOk);
            btn.setOnClickListener(new SetupDialogFragment.OkButtonClickListener());
            btn = dialogView.findViewById(R.id.buttonCancel);
            btn.setOnClickListener(new SetupDialogFragment.CancelButtonClickListener());
            ipAddrEditText = dialogView.findViewById(R.id.ipAddrEditText);
            // The fields start from the arguments, so the dialog always opens with the values
            // passed by showDialog.
            ipAddrEditText.setText(getArguments().getString("ip"));
            tcpPortEditText = dialogView.findViewById(R.id.tcpPortEditText);
            tcpPortEditText.setText(String.valueOf(getArguments().getInt("port")));
            builder.setView(dialogView);
            return builder.create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            if(mOnDialogResultListener != null){
                mOnDialogResultListener.onDialogResult(null, DIALOG_RESULT_CANCEL);
            }
        }

        private class OkButtonClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                String port = tcpPortEditText.getText().toString();
                // An empty port keeps the dialog open and shows a toast at the bottom.
                if(port.length() == 0){
                    Toast toast = Toast.makeText(getContext(), "Введите номер порта", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM,0,0);
                    toast.show();
                    return;
                }
                // Stores the port in the arguments bundle, where the wrapper's listener reads it
                // back.
                getArguments().putInt("port", Integer.valueOf(port));
                // The dialog is dismissed before the listener runs, so the caller may open another
                // one.
                dismiss();
                if(mOnDialogResultListener != null) {
                    mOnDialogResultListener.onDialogResult(null, DIALOG_RESULT_OK);
                }
            }
        }

        private class CancelButtonClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Cancel leaves the arguments unchanged, and the wrapper copies nothing back.
                dismiss();
                if(mOnDialogResultListener != null){
                    mOnDialogResultListener.onDialogResult(null, DIALOG_RESULT_CANCEL);
                }
            }
        }
    }

}
