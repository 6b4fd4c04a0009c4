/*
 * Lists the current subscriber's secure documents and, on a tap, opens FullDisplayImageActivity.
 * displayFullImage puts the patient files and the practice files into one list, patient files
 * first. It finds where the tapped file sits in that list. It then passes parallel arrays of links
 * and MIME types plus that position as extras.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.SecureDocumentsAdapter;
import com.seltalia.patientreach.model.SecureFile;

import java.util.ArrayList;
import java.util.List;

public class SecureDocuments extends BaseActivity {

    private SecureDocumentsAdapter documentsAdapter;

    @Override
    protected String actionBarTitle() {
        return "Secure Documents";
    }

    /**
     * clickedFileIdx is compared with each file's getSecureFileIdx, not with a list position. If
     * no file matches, the index stays 0 and the first file opens. If several files match, the
     * last one wins.
     */
    public void displayFullImage(List<SecureFile> practiceSecureFiles, List<SecureFile> patientSecureFiles, long clickedFileIdx) {
        List<SecureFile> mergedList = new ArrayList<SecureFile>();
        int i = 0;
        int newFileIdx = 0;
        if (patientSecureFiles != null) {
            // Example: with 2 patient files and 3 practice files, a match on the second practice
            // file gives newFileIdx 3.
            for (SecureFile patientFile : patientSecureFiles) {
                if (patientFile.getSecureFileIdx() == clickedFileIdx) {
                    newFileIdx = i;
                }
                mergedList.add(patientFile);
                i++;
            }
        }
        // Either list may be null and is then skipped, but i keeps counting across both lists so
        // positions stay continuous.
        if (practiceSecureFiles != null) {
            for (SecureFile practiceFile : practiceSecureFiles) {
                if (practiceFile.getSecureFileIdx() == clickedFileIdx) {
                    newFileIdx = i;
                }
                mergedList.add(practiceFile);
                i++;
            }
        }
        Intent intent = new Intent(this, FullDisplayImageActivity.class);
        i = 0;
        // Both arrays share indexes with mergedList, so fileLinks[n] and mimeTypes[n] describe the
        // same file.
        String fileLinks[] = new String[mergedList.size()];
        String mimeTypes[] = new String[mergedList.size()];
        for (SecureFile file : mergedList) {
            fileLinks[i] = file.getLink();
            mimeTypes[i] = file.getMimeType();
            i++;
        }
        intent.putExtra("fileLinks", fileLinks);
        intent.putExtra("mimeTypes", mimeTypes);
        intent.putExtra("fileLinksIndex", newFileIdx);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.secure_documents);
        documentsAdapter = new SecureDocumentsAdapter(
                UserInformation.userInfo().getCurrentSubscriber().getPublicSecureDocuments(),
                UserInformation.userInfo().getCurrentSubscriber().getPatientSecureDocuments()
        );

        ListView listView = (ListView) findViewById(R.id.secure_documents);

        listView.setAdapter(documentsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row id rather than the position. The adapter's secure documents go in
                // as the practice list and its personal documents as the patient list.
                displayFullImage(documentsAdapter.getSecureDocuments(), documentsAdapter.getPersonalDocuments(), id);
            }
        });

    }
}
