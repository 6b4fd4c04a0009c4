/*
 * Shows one secure message thread and lets the patient compose text with inline image thumbnails,
 * which is sent as a series of separate messages. A picked image arrives in onImagePicked, which
 * puts a one-character ImageSpan into the EditText and appends an AttachedFile to attachedFiles;
 * the code treats the n-th span by text position as the n-th attachedFiles entry, and the
 * TextWatcher drops entries when their spans are deleted. Sending runs UploadTask, which splits
 * the text at the spans through getMessagesToSend, creates each message through PatientReachAPI,
 * uploads each image file, and updates the adapter on the UI thread. A Timer started in onResume
 * and cancelled in onPause and onStop polls every 20 seconds and swaps in the thread when the
 * server has more messages. The selection, attachments, span bitmaps and offsets, and the thread
 * are saved in onSaveInstanceState and rebuilt in onCreate and onResume.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.PatientReach;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.ImagePicker;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.MessageThreadAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.SecureFile;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.support.AttachedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SecureMessageThread extends BaseActivity implements ImagePicker.ImagePickerDelegate {
	/**
	 * Polling timer; scheduleTimer replaces it, and onPause and onStop cancel it, so it exists
	 * only while the screen is resumed.
	 */
	Timer timer;
	ListView threadList;
	MessageThreadAdapter messageThreadAdapter;
	EditText message;
	/**
	 * One entry per picked image, in pick order; getMessagesToSend and UploadTask read it by image
	 * order, so it must stay in step with the spans in the text.
	 */
	ArrayList<AttachedFile> attachedFiles = new ArrayList<AttachedFile>();
	com.seltalia.patientreach.model.SecureMessageThread secureMessageThread;
	/**
	 * Captured when the attachment dialog opens, so the insertion point survives the trip through
	 * the picker activity, and saved across recreation.
	 */
	int selectionStart, selectionEnd;
	ImagePicker imagePicker;
	/**
	 * Last height seen by the global layout listener; 0 means no layout has been measured yet.
	 */
	int lastKnownLayoutHeight;
	/**
	 * Non-null only between a restore in onCreate and onResume putting the spans back; while it is
	 * set the TextWatcher skips its span bookkeeping.
	 */
	InlineImage[] inlineImages;

	/**
	 * The picker gets this activity as both context and delegate, so its results come back through
	 * onImagePicked and the requested size methods.
	 */
	public SecureMessageThread() {
		super();
		imagePicker = new ImagePicker(this, this);
	}

	/**
	 * A single space carries the ImageSpan, so each image takes exactly one character of text.
	 * With no selection the image is appended at the end of the text; with a selection, the
	 * selected range is replaced by the image character.
	 */
	private void addThumbnailToTextField(Bitmap fullBitmap)
	{
		//Put info on span
		ImageSpan currentSpan = new ImageSpan(this, fullBitmap, ImageSpan.ALIGN_BASELINE);

		if (this.selectionStart == this.selectionEnd)
		{
			SpannableString replacement = new SpannableString(" ");
			// Exclusive at both ends, so text typed next to an image stays text.
			replacement.setSpan(currentSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.message.append(replacement);
		}
		else //replace this selection with the image
		{
			// ExtractedText with partial offsets makes setExtractedText replace only
			// selectionStart to selectionEnd instead of the whole text, and GET_TEXT_WITH_STYLES
			// keeps the existing spans.
			ExtractedText et = new ExtractedText();
			ExtractedTextRequest extractedTextRequest = new ExtractedTextRequest();
			extractedTextRequest.flags = InputConnection.GET_TEXT_WITH_STYLES;
			extractedTextRequest.hintMaxLines = 1;

			this.message.extractText(extractedTextRequest, et);
			SpannableString replacement = new SpannableString(" ");
			replacement.setSpan(currentSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			et.text = replacement;
			et.partialStartOffset = this.selectionStart;
			et.partialEndOffset = this.selectionEnd;
			this.message.setExtractedText(et);
		}

		//Set the cursor back to where it should be
		this.message.post(new Runnable() {
			public void run() {
				SecureMessageThread.this.message.setSelection(SecureMessageThread.this.selectionStart + 1);
			}
		});
	}

	/**
	 * Cancelling and purging the old timer first keeps only one poller alive when onResume runs
	 * again. The task first runs after 20 seconds, then every 20 seconds, on the timer's own
	 * background thread.
	 */
	private void scheduleTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer();
		timer.schedule(new ThreadTimerTask(this), 20000, 20000);
	}

	/**
	 * The offsets are read before the dialog opens. Item 0 starts the gallery; any other item asks
	 * for camera permission, and the grant is handled in onRequestPermissionsResult. Which list is
	 * shown depends on whether external storage is mounted.
	 */
	public void addAttachment(View v) {
		selectionStart = message.getSelectionStart();
		selectionEnd = message.getSelectionEnd();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.add_attachment));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((PatientReach)getApplication()).setActivityIgnoreTransitionTime();
				if(which == 0) imagePicker.startGalleryIntent();
				else imagePicker.requestCameraPermission();
				dialog.dismiss();
			}
		};
		if(isExternalStorageAvailable())
			builder.setItems(R.array.gallery_camera, listener);
		else
			builder.setItems(R.array.gallery, listener);

		builder.show();
	}

	/**
	 * Removes each entry of the secure_messages cache directory and then the directory; entries
	 * are deleted one level deep, and File.delete on a directory succeeds only once it is empty.
	 */
	public void deleteAttachments()
	{
		File cacheDir = this.getCacheDir();
		File attachmentsDir = new File(cacheDir, "secure_messages");
		if(attachmentsDir.exists())
		{
			String[] children = attachmentsDir.list();
			for(String child : children)
			{
				File file = new File(attachmentsDir, child);
				file.delete();
			}
		}
		attachmentsDir.delete();
	}

	/**
	 * Flattens every file of every message, in order, into one list and records the flat index of
	 * the tapped message's first file, so the viewer opens on that image and can page through all
	 * of them. For messages with 2, 0 and 1 files, tapping the third one's file gives index 2. The
	 * tapped message must have at least one file, because get(0) is read on it.
	 */
	public void displayFullImage(List<SecureMessage> messages, SecureMessage directSecureMessage)
	{
		int positionInFullList = 0;

		int index = 0;
		List<SecureFile> files = new ArrayList<>();

		for(int i = 0; i < messages.size(); i++)
		{
			SecureMessage message = messages.get(i);
			for(SecureFile file : message.getApiSecureFile())
			{
				if(message.getPortalMsgIdx() == directSecureMessage.getPortalMsgIdx() && file.getSecureFileIdx() == directSecureMessage.getApiSecureFile().get(0).getSecureFileIdx())
					positionInFullList = index;

				index++;

				files.add(file);
			}
		}

		// Links and MIME types go as two parallel arrays with the start index, in the same flat
		// order.
		Intent intent = new Intent(this, FullDisplayImageActivity.class);
		String[] fileLinksArray = new String[files.size()];
		String[] mimeTypesArray = new String[files.size()];
		index = 0;
		for(SecureFile f : files)
		{
			fileLinksArray[index] = f.getLink();
			mimeTypesArray[index] = f.getMimeType();

			index++;
		}
		intent.putExtra("fileLinks", fileLinksArray);
		intent.putExtra("mimeTypes", mimeTypesArray);
		intent.putExtra("fileLinksIndex", positionInFullList);

		startActivity(intent);
	}

	/**
	 * Splits the composed text at image spans into a list of messages in text order, each image
	 * becoming its own attachment message. For "ab", image, image, "cd": the first span starts at
	 * 2, so "ab" becomes a text message, then image 0; the second span starts where the first
	 * ends, so no text is read before image 1; the span ends at 4 of 6, so "cd" follows. Pieces
	 * that are blank after trimming are dropped.
	 */
	public List<SecureMessage> getMessagesToSend()
	{
		ArrayList<SecureMessage> messages = new ArrayList<SecureMessage>();

		//Get the date before we start, so that if creating text messages takes time the dates all stay the same
		DateTime now = new DateTime();

		Spannable full = message.getText();
		String text = message.getText().toString();
		ImageSpan[] spans = full.getSpans(0, full.length(), ImageSpan.class);
		// Sorted by start offset so pieces come out in text order and the n-th image is matched
		// with attachedFiles entry n.
		Arrays.sort(spans, new ImageSpanComparator(full));
		ImageSpan last = null;
		int currentImageIndex = 0;
		for(ImageSpan span : spans)
		{
			int spanStart = full.getSpanStart(span);
			// True when this image directly follows the previous one, so there is no text between
			// them to send.
			boolean messageBreak = (last != null && full.getSpanEnd(last) == spanStart);
			boolean atTheBeginning = spanStart == 0;

			if(!(messageBreak) && !(atTheBeginning))
			{
				//Everything from last ending point or beginning if first
				String beforeImage = text.substring(last != null ? full.getSpanEnd(last) : 0, spanStart);
				if(beforeImage.trim().length() > 0)
				{
					SecureMessage sm = secureMessageWithText(beforeImage);
					sm.setSentDateTime(now);
					messages.add(sm);
				}
			}
			SecureMessage sm = secureMessageWithAttachment(attachedFiles.get(currentImageIndex));
			sm.setSentDateTime(now);
			messages.add(sm);
			currentImageIndex++;
			last = span;
		}
		//Text after the last image, or all of it if there are no images
		boolean notInTheEnd = last != null && full.getSpanEnd(last) != full.length();
		if((last == null) || notInTheEnd )
		{
			String afterLastImage = text.substring(last != null ? full.getSpanEnd(last) : 0, text.length());
			if(afterLastImage.trim().length() > 0)
			{
				SecureMessage sm = secureMessageWithText(afterLastImage);
				sm.setSentDateTime(now);
				messages.add(sm);
			}
		}
		return messages;
	}

	/**
	 * Height and width both return half the screen width, so the requested box is square.
	 */
	@Override
	public int getRequestedHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int)(metrics.widthPixels * .5);
	}

	@Override
	public int getRequestedWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int)(metrics.widthPixels * .5);
	}

	/**
	 * MEDIA_MOUNTED means external storage is present with read and write access.
	 */
	protected boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passed on so the picker can handle the results of the intents it started.
		imagePicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added to the window, so this
		// comes before super.onCreate and setContentView.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}
		setContentView(R.layout.thread);

		final View layout = findViewById(R.id.thread_layout);
		// When the layout shrinks, such as when the soft keyboard opens, the list is scrolled to
		// its last message so the newest stays visible. For example a height going from 1800 to
		// 1100 triggers the scroll; growing back does not.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(lastKnownLayoutHeight == 0)
				{
					lastKnownLayoutHeight = layout.getHeight();
				}

				int currentHeight = layout.getHeight();
				if(currentHeight < lastKnownLayoutHeight)
				{
					threadList.post(new Runnable() {
						@Override
						public void run() {
							threadList.setSelection(messageThreadAdapter.getCount()-1);
							threadList.smoothScrollToPosition(messageThreadAdapter.getCount() - 1);
						}
					});
				}

				lastKnownLayoutHeight = currentHeight;
			}
		});

		int addAttachmentIconSize = Math.round(getResources().getDimension(R.dimen.medium_icon_size));
		CommonHelpers.loadSVGImage((ImageView)findViewById(R.id.thread_add_attachment), "Attachment.svg", addAttachmentIconSize, addAttachmentIconSize, getResources().getColor(R.color.SROffWhite));

		LinearLayout textEntryBackground = (LinearLayout)findViewById(R.id.thread_text_entry_background);
		if(textEntryBackground != null)
			textEntryBackground.setBackgroundColor(UserInformation.userInfo().currentSubscriberColor());

		FrameLayout subjectBackground = (FrameLayout)findViewById(R.id.thread_subject_background);
		if(subjectBackground != null)
			subjectBackground.setBackgroundColor(UserInformation.userInfo().currentSubscriberColor());

		message = (EditText)findViewById(R.id.message);

		//Hide keyboard until they want it
		InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(message.getWindowToken(), 0);

		final TextView send = (TextView)findViewById(R.id.send);
		message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				//Find out if anything was deleted with this change
				//spans that are between start and start + count need
				//to be kicked out of the array
				boolean textIsChanging = start < s.length() && count > 0;
				//We need to check so it doesn't mess with the rotate state and cause an index exception
				boolean currentlyRotating = (inlineImages != null);
				if(textIsChanging && !currentlyRotating)
				{
					SpannableStringBuilder full = new SpannableStringBuilder(message.getText());
					ImageSpan[] allSpans = full.getSpans(0, full.length(), ImageSpan.class);
					ImageSpan[] mySpans = full.getSpans(start, start + count, ImageSpan.class);

					ArrayList<Integer> toDelete = new ArrayList<Integer>();

					//Collect the indexes of the spans that fall inside the changed range
					for (int i = 0; i < allSpans.length; i++) {
						ImageSpan allSpan = allSpans[i];
						for (ImageSpan mySpan : mySpans) {
							// Spans are matched by start offset, so index i in allSpans, which is
							// taken as the attachedFiles position, is recorded for each image
							// inside the changed range.
							if (full.getSpanStart(allSpan) == full.getSpanStart(mySpan)) {
								toDelete.add(i);
							}
						}
					}
					//Remove all my spans (remove is done using ==)
					for(ImageSpan mySpan : mySpans)
					{
						message.getText().removeSpan(mySpan);
					}
					//Remove all spans from the array
					int alreadyRemoved = 0;
					for(Integer index : toDelete)
					{
						// index minus alreadyRemoved is an int, so List.remove removes by
						// position, not by value. Each removal shifts later entries left, hence
						// the offset: toDelete 1 and 3 removes position 1, then position 2.
						attachedFiles.remove(index - alreadyRemoved);
						alreadyRemoved++;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is enabled only while the field has any text; an image alone counts, being
				// one character.
				if(s.length() == 0)
				{
					send.setEnabled(false);
				}
				else
				{
					send.setEnabled(true);
				}
			}
		});

		Intent intent = getIntent();
		// The thread normally comes from the launching intent; a saved state below replaces it.
		// One of them must supply it, since its subject is read without a null check.
		if(intent.hasExtra("thread"))
			secureMessageThread = (com.seltalia.patientreach.model.SecureMessageThread)intent.getSerializableExtra("thread");

		if(savedInstanceState != null)
		{
			selectionStart = savedInstanceState.getInt("selectionStart");
			selectionEnd = savedInstanceState.getInt("selectionEnd");
			attachedFiles = savedInstanceState.getParcelableArrayList("attachedFiles");

			// The Bundle returns a plain Parcelable array, so each element is cast into a new
			// InlineImage array.
			Parcelable[] parcelables = savedInstanceState.getParcelableArray("inlineImages");
			inlineImages = new InlineImage[parcelables.length];
			for(int i = 0; i < parcelables.length; i++)
			{
				inlineImages[i] = (InlineImage)parcelables[i];
			}

			secureMessageThread = (com.seltalia.patientreach.model.SecureMessageThread)savedInstanceState.getSerializable("secureMessageThread");
		}

		TextView subject = (TextView)findViewById(R.id.subject);
		subject.setText(secureMessageThread.getSubject());
		subject.setTextColor(getResources().getColor(R.color.SROffWhite));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// The adapter is built on the thread's message list and the screen width.
		messageThreadAdapter = new MessageThreadAdapter(this, secureMessageThread.getApiSecureMsg(), width);
		threadList = (ListView)findViewById(R.id.thread);
		threadList.setAdapter(messageThreadAdapter);
		threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping any row opens the full image viewer on that message's first file.
				displayFullImage(secureMessageThread.getApiSecureMsg(), (SecureMessage) messageThreadAdapter.getItem(position));
			}
		});
		// Posted so the list has its items laid out before it is scrolled to the end.
		threadList.post(new Runnable() {
			@Override
			public void run() {
				threadList.setSelection(messageThreadAdapter.getCount()-1);
				threadList.smoothScrollToPosition(messageThreadAdapter.getCount()-1);
			}
		});
	}

	/**
	 * Scales the image so its shorter side equals one text line. A 4000 by 3000 photo with a 60
	 * pixel line gets scale 60/3000 = 0.02 and an 80 by 60 thumbnail; a 3000 by 4000 photo becomes
	 * 60 by 80.
	 */
	@Override
	public void onImagePicked(Bitmap bitmap, File selectedPhoto) {
		//This needs to be smaller
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float lineHeight = message.getLineHeight();

		float scale = 1;
		if(width > height)
			scale = lineHeight / height;
		//height bigger or equal to width
		else if(height >= width)
			scale = lineHeight/ width;

		int scaledWidth = (int)(width * scale);
		int scaledHeight = (int)(height * scale);

		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
		addThumbnailToTextField(thumbnail);

		// The thumbnail is only for display; the attachment keeps the full photo's path and byte
		// length for the upload and the size sent to the server.
		AttachedFile attached = new AttachedFile(null, selectedPhoto.getAbsolutePath(), selectedPhoto.length());

		attachedFiles.add(attached);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Cancel the updating timer
		timer.cancel();
		timer.purge();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == ImagePicker.PERMISSION_REQUEST_CAMERA)
		{
			// The camera starts only when the first result is a grant; a denial does nothing.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				imagePicker.startCameraIntent();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recreates the saved image spans at their old offsets, then clears inlineImages so the
		// TextWatcher resumes its span bookkeeping.
		if(inlineImages != null)
		{
			Spannable toBeSet = message.getText();
			for(InlineImage image : inlineImages)
			{
				ImageSpan span = new ImageSpan(this, image.bitmap, ImageSpan.ALIGN_BASELINE);
				toBeSet.setSpan(span, image.spanStart, image.spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			inlineImages = null;
		}

		// Polling restarts on every resume after onPause or onStop cancelled it.
		scheduleTimer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("selectionStart", selectionStart);
		outState.putInt("selectionEnd", selectionEnd);

		outState.putParcelableArrayList("attachedFiles", attachedFiles);

		// ImageSpan cannot be put in a Bundle, so each span's bitmap and offsets are stored as an
		// InlineImage. The BitmapDrawable cast holds because every span here is built from a
		// Bitmap.
		SpannableStringBuilder full = new SpannableStringBuilder(message.getText());
		ImageSpan[] allSpans = full.getSpans(0, full.length(), ImageSpan.class);

		InlineImage[] imagesToSave = new InlineImage[allSpans.length];
		for(int i = 0; i < allSpans.length; i++)
		{
			ImageSpan currentSpan = allSpans[i];
			InlineImage imageToSave = new InlineImage();
			imageToSave.bitmap = ((BitmapDrawable)currentSpan.getDrawable()).getBitmap();
			imageToSave.spanStart = full.getSpanStart(currentSpan);
			imageToSave.spanEnd = full.getSpanEnd(currentSpan);
			imagesToSave[i] = imageToSave;
		}
		outState.putParcelableArray("inlineImages", imagesToSave);

		outState.putSerializable("secureMessageThread", secureMessageThread);
	}

	@Override
	protected void onStop() {
		super.onStop();
		//Cancel the updating timer
		timer.cancel();
		timer.purge();
	}

	/**
	 * Builds a patient-to-practice message carrying one file description with a fixed name, JPEG
	 * type and the attachment's size; the file bytes are uploaded later by UploadTask once the
	 * server has returned the file's index.
	 */
	SecureMessage secureMessageWithAttachment(AttachedFile f)
	{
		SecureMessage s = new SecureMessage();
		s.setApiUserIdx(UserInformation.userInfo().getApiUser().getApiUserIdx());
		s.setSubscriberIdx(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
		s.setDestination(SecureMessage.Destination.PRACTICE);
		s.setSentBy(SecureMessage.Destination.PATIENT.getRaw());

		SecureFile apiSecureFile = new SecureFile();
		apiSecureFile.setFileName("file001.jpg");
		apiSecureFile.setMimeType("image/jpeg");
		apiSecureFile.setFileSizeBytes(f.getFullSizeByteCount());
		apiSecureFile.setTitle("User Attachment");

		s.addApiSecureFile(apiSecureFile);
		return s;
	}

	/**
	 * Same sender and destination fields as the attachment message, with the text as its body.
	 */
	SecureMessage secureMessageWithText(String text)
	{
		SecureMessage s = new SecureMessage();
		s.setApiUserIdx(UserInformation.userInfo().getApiUser().getApiUserIdx());
		s.setSubscriberIdx(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx());
		s.setDestination(SecureMessage.Destination.PRACTICE);
		s.setSentBy(SecureMessage.Destination.PATIENT.getRaw());

		s.setMessage(text);
		return s;
	}

	public void sendMessage(View v)
	{
		// Empty text sends nothing; the progress shown here is dismissed in
		// UploadTask.onPostExecute.
		if(message.getText() == null || message.getText().toString().length() == 0) return;
		CommonHelpers.showProgress(this, getString(R.string.sending_message));

		new UploadTask(this).execute();
	}

	/**
	 * Orders spans by start offset within the given text; equal starts compare as 0.
	 */
	protected class ImageSpanComparator implements Comparator<ImageSpan>
	{
		Spannable fullSpan;
		ImageSpanComparator(Spannable fullSpan)
		{
			this.fullSpan = fullSpan;
		}
		@Override
		public int compare(ImageSpan lhs, ImageSpan rhs) {
			int leftStart = this.fullSpan.getSpanStart(lhs);
			int rightStart = this.fullSpan.getSpanStart(rhs);

			return (leftStart < rightStart) ? -1 : (leftStart == rightStart) ? 0 : 1;
		}
	}

	/**
	 * Holds one image span's bitmap and offsets for saving across recreation. writeToParcel and
	 * the Parcel constructor must use the same order: bitmap, start, end.
	 */
	protected static class InlineImage implements Parcelable
	{
		Bitmap bitmap;
		int spanStart, spanEnd;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(bitmap, 0);
			dest.writeInt(spanStart);
			dest.writeInt(spanEnd);
		}

		public static final Parcelable.Creator<InlineImage> CREATOR = new Parcelable.Creator<InlineImage>() {
			@Override
			public InlineImage createFromParcel(Parcel source) {
				return new InlineImage(source);
			}

			@Override
			public InlineImage[] newArray(int size) {
				return new InlineImage[size];
			}
		};

		private InlineImage(Parcel p)
		{
			// A null class loader means the default one, which finds framework classes such as
			// Bitmap.
			bitmap = p.readParcelable(null);
			spanStart = p.readInt();
			spanEnd = p.readInt();
		}

		public InlineImage(){}
	}

	/**
	 * Polls for the user's threads on the timer thread with itself as callback. On success it
	 * finds the thread with the same index and, if the server holds more messages than are shown,
	 * swaps the thread into the activity, refreshes the adapter, scrolls to the end, and marks the
	 * thread read when its last message has no read time.
	 */
	protected class ThreadTimerTask extends TimerTask implements retrofit.Callback<Conversation>
	{
		private SecureMessageThread thread;

		public ThreadTimerTask(SecureMessageThread activity) {
			this.thread = activity;
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			// Failures are only logged to Flurry, with the message when there is one and a tag
			// naming this task; the next tick tries again.
			Map<String, String> parameters = new HashMap<String, String>();
			if(retrofitError.getLocalizedMessage() != null)
				parameters.put("error", retrofitError.getLocalizedMessage());

			parameters.put("retrofitError", "ThreadTimerTask");

			FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, parameters);
		}

		@Override
		public void run() {
			UserInformation userInformation = UserInformation.userInfo();
			PatientReachAPI.getInstance().getMessageThreads(userInformation.getCurrentSubscriber().getSubscriberIdx(), userInformation.getApiUser().getApiUserIdx(), this);
		}

		@Override
		public void success(Conversation conversation, Response response) {
			for(com.seltalia.patientreach.model.SecureMessageThread messageThread : conversation.getApiSecureMsgThread())
			{
				if(messageThread.getPortalMsgThreadIdx() == thread.secureMessageThread.getPortalMsgThreadIdx())
				{
					// Only a larger message count counts as a change: 4 shown and 5 on the server
					// triggers the update, while an equal count is ignored.
					if(messageThread.getApiSecureMsg().size() > thread.secureMessageThread.getApiSecureMsg().size())
					{
						thread.secureMessageThread = messageThread;
						thread.messageThreadAdapter.setMessages(messageThread.getApiSecureMsg());
						thread.messageThreadAdapter.notifyDataSetChanged();
						thread.threadList.smoothScrollToPosition(messageThreadAdapter.getCount()-1);
						//Marking the thread as read because it has to have changed for where we are right now
						SecureMessage lastMessage = messageThread.getApiSecureMsg().get(messageThread.getApiSecureMsg().size() - 1);
						if(lastMessage.getReadDateTime() == null)
						{
							PatientReachAPI.getInstance().markThreadAsRead(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(), UserInformation.userInfo().getApiUser().getApiUserIdx(), messageThread.getPortalMsgThreadIdx(), new retrofit.Callback<Void>() {
								@Override
								public void success(Void aVoid, Response response) {
								}

								@Override
								public void failure(RetrofitError error) {
									Map<String, String> parameters = new HashMap<String, String>();
									if(error.getLocalizedMessage() != null)
										parameters.put("error", error.getLocalizedMessage());

									parameters.put("retrofitError", "ThreadTimerTask");

									FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, parameters);
								}
							});
						}
						// Stops once the matching thread has been handled.
						break;
					}
				}
			}
		}
	};

	/**
	 * Sends the pieces from getMessagesToSend one by one, waiting for each create call's returned
	 * message. Each file on a returned message is matched to attachedFiles through a running index
	 * shared across messages, so text, image, image uses entries 0 and 1.
	 */
	protected class UploadTask extends AsyncTask<Void, Void, Void>
	{
		SecureMessageThread thread;
		boolean error = false;
		public UploadTask(SecureMessageThread thread)
		{
			this.thread = thread;
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<SecureMessage> messagesToSend = thread.getMessagesToSend();
			try
			{
				int index = 0;
				for(SecureMessage message : messagesToSend)
				{
					// Each piece is created in the thread's index; the call returns the stored
					// message with the server's file indexes.
					SecureMessage returnedMessage = PatientReachAPI.getInstance().createMessage(message.getSubscriberIdx(), message.getApiUserIdx(), thread.secureMessageThread.getPortalMsgThreadIdx(), message);
					for(SecureFile file : returnedMessage.getApiSecureFile())
					{
						//Now time to upload the image that matches the secure file
						File imageFile = new File(thread.attachedFiles.get(index).getFilePath());
						TypedFile typedImageFile = new TypedFile("image/jpg", imageFile);

						PatientReachAPI.getInstance().uploadAttachment(file.getSecureFileIdx(), typedImageFile);
						index++;
					}
					// The list's data changes only on the main thread, which tells the list at once.
					thread.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thread.secureMessageThread.addSecureMessage(returnedMessage);
							thread.messageThreadAdapter.addMessage(returnedMessage);
							thread.messageThreadAdapter.notifyDataSetChanged();
						}
					});
				}
				// Reached only after every piece and file has been sent.
				thread.deleteAttachments();
			} catch (Exception ex)
			{
				error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(error)
			{
				CommonHelpers.showErrorMessage(thread, getString(R.string.error_adding_message));
			}
			else
			{
				thread.messageThreadAdapter.notifyDataSetChanged();
				// Clearing the field fires the TextWatcher with the whole text as removed, which
				// drops every span and empties attachedFiles for the next message.
				thread.message.setText("");
				thread.threadList.smoothScrollToPosition(messageThreadAdapter.getCount() - 1);
			}

			// Runs on both paths, closing the progress shown by sendMessage.
			CommonHelpers.dismissProgress();
		}
	}
}
