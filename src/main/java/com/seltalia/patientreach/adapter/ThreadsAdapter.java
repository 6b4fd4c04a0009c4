/*
 * Lists the message threads of a Conversation, one row per thread. Each row shows the subject, a
 * preview from the newest message that has text, and a date taken from the last message and
 * formatted by its age. It also shows an attachment icon when any message has files, and a white
 * background for unread threads or grey for read ones. setConversation replaces the thread list
 * and adds participant entries; it is called from the constructor and can be called again later.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.Reversed;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.ParticipantEntry;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.SecureMessageThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ThreadsAdapter extends BaseAdapter {

	private List<SecureMessageThread> threads;

	/**
	 * Participant values keyed by participant key; put replaces the value for an existing key.
	 */
	private SparseArray<String> participants = new SparseArray<String>();

	public ThreadsAdapter(Conversation conversation) {
		super();
		setConversation(conversation);
	}

	private SecureMessage lastMessage(SecureMessageThread thread) {
		SecureMessage lastMessage = null;

		// Returns the final element of the message list, or null when the list is empty.
		int size = thread.getApiSecureMsg().size();
		if (size > 0) {
			lastMessage = thread.getApiSecureMsg().get(size - 1);
		}

		return lastMessage;
	}

	private SecureMessage lastMessageForPreview(SecureMessageThread thread) {

		SecureMessage lastMessage = null;

		// Walk from the newest message back and take the first one that has text
		Iterator<SecureMessage> iterator = Reversed.reversed(thread.getApiSecureMsg()).iterator();
		while (iterator.hasNext()) {
			SecureMessage m = iterator.next();
			String text = m.getMessage();
			if (text != null && text.length() > 0) {
				lastMessage = m;
				break;
			}
		}

		// Null when no message has non-empty text; getView then shows an empty preview.
		return lastMessage;
	}

	@Override
	public int getCount() {
		return threads.size();
	}


	@Override
	public Object getItem(int position) {
		return threads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The thread index serves as the row id, which hasStableIds depends on.
		return threads.get(position).getPortalMsgThreadIdx();
	}


	@Override
	public View getView(int position, View reuse, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (reuse == null) {
			reuse = inflater.inflate(R.layout.thread_row, parent, false);
		}

		SecureMessageThread thread = threads.get(position);

		String subjectText = thread.getSubject();
		TextView subjectView =(TextView)reuse.findViewById(R.id.subject);

		// A null subject is shown as empty text, so a recycled row does not keep the previous
		// thread's subject.
		if (subjectText != null) {
			subjectView.setText(subjectText);
		} else {
			subjectView.setText("");
		}

		SecureMessage lastMessage = lastMessageForPreview(thread);
		TextView messagePreviewView = (TextView)reuse.findViewById(R.id.message_preview);

		if (lastMessage != null) {
			messagePreviewView.setText(lastMessage.getMessage());
		} else {
			messagePreviewView.setText("");
		}

		// The date uses the last message even when it has no text, unlike the preview.
		lastMessage = lastMessage(thread);
		TextView dateView = (TextView)reuse.findViewById(R.id.date);
		if (lastMessage != null) {
			DateTime sentDate = lastMessage.getSentDateTime();
			// now is midnight today. A message sent after it shows a time; one after midnight
			// seven days earlier shows a weekday name; anything older shows a short date. For
			// example, a message from yesterday shows its weekday, and one from eight days ago
			// shows its date.
			DateTime now = DateTime.now().withTimeAtStartOfDay();
			DateTime weekAgo = now.minusDays(7);
			if (sentDate.isAfter(now)) {
				dateView.setText(DateTimeFormat.shortTime().print(sentDate));
			} else if (sentDate.isAfter(weekAgo)) {
				dateView.setText(CommonHelpers.weekDayFormatter().print(sentDate));
			} else {
				dateView.setText(DateTimeFormat.shortDate().print(sentDate));
			}
		} else {
			dateView.setText("");
		}

		boolean threadHasAttachment = false;

		// Stops at the first message with a non-empty file list; a null file list counts as no
		// attachment.
		for (SecureMessage message: thread.getApiSecureMsg()) {
			if (message.getApiSecureFile() != null && message.getApiSecureFile().size() > 0) {
				threadHasAttachment = true;
				break;
			}
		}

		ImageView attachment = (ImageView)reuse.findViewById(R.id.thread_row_attachment);

		if (threadHasAttachment) {
			attachment.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so the row layout does not shift.
			attachment.setVisibility(View.INVISIBLE);
		}

		int size = Math.round(reuse.getResources().getDimension(R.dimen.smaller_icon_size));
		int color = reuse.getResources().getColor(R.color.SRCharcoal);

		// The icon image is loaded even when it is hidden.
		CommonHelpers.loadSVGImage(attachment, "Attachment.svg", size, size, color);

		LinearLayout threadRow = (LinearLayout)reuse.findViewById(R.id.thread_row);

		// Unread threads get a white background; read threads get opaque light grey.
		if (thread.getUnreadMessageCount() > 0) {
			threadRow.setBackgroundColor(parent.getResources().getColor(R.color.SRPureWhite));
		} else {
			threadRow.setBackgroundColor(0xFFE6E6E6);
		}
		return reuse;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setConversation(Conversation conversation) {
		// A null conversation leaves an empty list, so getCount returns 0.
		if (conversation != null) {
			threads = conversation.getApiSecureMsgThread();
			for (ParticipantEntry p : conversation.getParticipants()) {
				participants.put(p.getKey(), p.getValue());
			}
		} else {
			threads = new ArrayList<SecureMessageThread>();
		}
	}
}
