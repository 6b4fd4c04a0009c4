/*
 * Shows a small dialog with two buttons that act on the attachment currently shown by the host,
 * one opening it and one emailing it. Each button calls the matching method on the host activity
 * and then closes the dialog, so the host must be a FullDisplayImageActivity.
 */
package com.seltalia.patientreach.fragment.messages;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.activity.FullDisplayImageActivity;

public class AttachmentPicker extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attachment_picker, container);
        getDialog().setTitle(R.string.open_send_attachment);

        // The attachment_picker layout must hold Buttons with ids open and email; a missing id
        // gives null, and setting its listener throws.
        Button open = (Button) view.findViewById(R.id.open);
        Button email = (Button) view.findViewById(R.id.email);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FullDisplayImageActivity) getActivity()).openCurrentAttachment();
                dismiss();
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FullDisplayImageActivity) getActivity()).emailCurrentAttachment();
                dismiss();
            }
        });

        return view;
    }
}
