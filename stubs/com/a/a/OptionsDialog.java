// Stand-in for the action-sheet library: the other buttons and then the cancel button in a vertical list.
package com.a.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class OptionsDialog extends DialogFragment {
    public interface Listener {
        void onDismiss(OptionsDialog dialog, boolean cancelled);

        void onOtherButtonClick(OptionsDialog dialog, int index);
    }

    public static class Builder {
        private final OptionsDialog dialog = new OptionsDialog();
        private final FragmentManager manager;

        private Builder(FragmentManager manager) {
            this.manager = manager;
        }

        public Builder setCancelButton(String title) {
            dialog.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtons(String[] titles) {
            dialog.otherTitles = titles;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            dialog.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setListener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public void show() {
            dialog.show(manager, "OptionsDialog");
        }
    }

    private String cancelTitle;
    private String[] otherTitles;
    private boolean canceledOnTouchOutside;
    private Listener listener;
    private boolean cancelled = true;

    public static Builder create(Context context, FragmentManager manager) {
        return new Builder(manager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i <= otherTitles.length; i++) {
            final int index = i;
            Button button = new Button(getActivity());
            button.setText(i < otherTitles.length ? otherTitles[i] : cancelTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < otherTitles.length) {
                        cancelled = false;
                        listener.onOtherButtonClick(OptionsDialog.this, index);
                    }
                    dismiss();
                }
            });
            list.addView(button);
        }
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(list).create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismiss(this, cancelled);
    }
}
