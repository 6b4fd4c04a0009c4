/*
 * Shows pending attachments as rows with a thumbnail, a size label, a 1-based name and a remove
 * button. The adapter holds the caller's own list, so the remove button deletes from that same
 * list and then refreshes the rows.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.support.AttachedFile;

import java.util.List;

public class AttachmentAdapter extends BaseAdapter {
	
	private List<AttachedFile> attachments;

	public AttachmentAdapter(List<AttachedFile> attachments) {
		
		this.attachments = attachments;
		
	}
	
	@Override
	public int getCount() {
		
		return attachments.size();
		
	}

	@Override
	public Object getItem(int i) {
		
		return attachments.get(i);
		
	}

	@Override
	public long getItemId(int i) {
		
		return i;
		
	}
	
	@Override
	public View getView(final int attachmentIdx, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.attachment_row, parent, false);
			
		}
		
		final AttachmentAdapter thisAdapter = this;
		
		Button remove = (Button)convertView.findViewById(R.id.remove);
		// The button removes by the position this row was bound with; notifyDataSetChanged rebinds
		// every row, so later rows get new positions and new listeners.
		remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				attachments.remove(attachmentIdx);
				thisAdapter.notifyDataSetChanged();
				
			}
			
		});
		
		AttachedFile attachment = (AttachedFile)getItem(attachmentIdx);
		Bitmap attachmentFile = attachment.getAttachedFile();
		
		ImageView thumbnail = (ImageView)convertView.findViewById(R.id.attachment_thumbnail);
		thumbnail.setImageBitmap(attachmentFile);

		long byteSize = attachment.getFullSizeByteCount();
		TextView size = (TextView)convertView.findViewById(R.id.size);
		
		String byteName = null;
		
		// Sizes use decimal units and whole-number division: 2,500,000 bytes shows 2 MB, 1,000,000
		// bytes shows 1000 KB because the test is strictly greater, and anything under 1000 bytes
		// shows 0 KB.
		if (byteSize > (1000L * 1000L)) {
			
			byteName = byteSize / (1000L * 1000L) + " MB";

		} else {
			
			byteName = byteSize / 1000L   + " KB";
			
		}
		
		size.setText(byteName);

		TextView name = (TextView)convertView.findViewById(R.id.name);
		
		// Names follow list position, so removing an attachment renumbers the ones after it.
		name.setText("Attachment " + (attachmentIdx + 1));
		
		return convertView;
		
	}
	
	/**
	 * Does not notify the list; callers must do that after swapping.
	 */
	public void setAttachments(List<AttachedFile> attachments) {
	
		this.attachments = attachments;
		
	}

}
