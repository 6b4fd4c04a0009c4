/*
 * Shows a set of attachment links in a swipeable pager and lets the user open or send the one on
 * screen. The intent supplies parallel arrays of links and MIME types, indexed by pager position.
 * The adapter turns each entry into a zoomable image, a downloaded text view, a web view, or an
 * icon card. The menu action asks the package manager whether any app can view the current type,
 * then shows a picker or goes straight to downloading and sending. A background task writes the
 * file under the app's external files folder, drives the shared progress dialog, and hands preview
 * results back on the UI thread.
 */
package com.seltalia.patientreach.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ortiz.touch.ExtendedViewPager;
import com.ortiz.touch.TouchImageView;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.fragment.messages.AttachmentPicker;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

public class FullDisplayImageActivity extends BaseActivity {
	
	ExtendedViewPager pager;
	ProgressDialog dialog;
	/**
	 * Entry i of each array describes page i. getCount uses the link count, so the MIME array
	 * needs at least as many entries.
	 */
	String[] fileLinks, mimeTypes;
	/**
	 * The open and email methods set this field together with dialog. The dialog's cancel listener
	 * cancels this task, and DownloadTask reads dialog for progress and dismissal.
	 */
	public DownloadTask task;
	
	@Override
	protected String actionBarTitle() {
		return getString(R.string.attachments);
	}
	
	/**
	 * Answers whether any installed app accepts ACTION_VIEW for the current page's MIME type. As a
	 * side effect it clears and recreates the preview folder. It then builds a URI from the
	 * external files root and the link's last path segment, so a/b/report.pdf gives
	 * root/report.pdf. Only intent resolution is checked, not whether that file exists.
	 */
	public boolean canOpenCurrentAttachment() {
		
		boolean canOpen = false;
		int current = pager.getCurrentItem();
		String fileLink = fileLinks[current];
		String mimeType = mimeTypes[current];
		File root = getBaseContext().getExternalFilesDir(null);
		if (root != null) {
			File previewFolder = new File(root, "preview");
			boolean proceed = true;
			if (previewFolder.exists()) {
				// File.delete removes only an empty directory, so a preview folder that still
				// holds files leaves proceed false and the method answers false.
				proceed = previewFolder.delete();
			}
			if (proceed) {
				proceed = previewFolder.mkdirs();
			}
			if (proceed) {
				// split drops trailing empty strings, so a/b/ yields b. A link made only of
				// slashes yields zero parts.
				String[] parts = fileLink.split("/");
				if (parts.length > 0) {
					String filename = parts[parts.length - 1];
					Uri fileUri = Uri.withAppendedPath(Uri.parse(root.toURI().toString()), filename);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(fileUri, mimeType);
					// MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, which
					// are the ones startActivity can launch for an implicit intent.
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (activities.size() > 0) {
						canOpen = true;
					}
				}
			}
		}
		
		return canOpen;
	}
	
	/**
	 * Downloads the current attachment with open false and no handler, so the task ends by
	 * offering the file through a send chooser. The task starts before the dialog is built; its
	 * progress callback skips updates while dialog is null.
	 */
	public void emailCurrentAttachment() {
		
		int current = pager.getCurrentItem();
		String fileLink = fileLinks[current];
		String mimeType = mimeTypes[current];
		task = (DownloadTask) new DownloadTask(mimeType, false, this, null).
				execute(fileLink);
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.downloading_attachment));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling only flags the task. The download loop checks the flag once per chunk read
		// and then stops.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		dialog.show();
		
	}
	
	/**
	 * Takes a View so it can serve as a layout click handler; the menu passes null.
	 */
	public void getAttachment(View view) {
		
		if (canOpenCurrentAttachment()) {
			new AttachmentPicker().show(getFragmentManager(), "picker");
		} else {
			emailCurrentAttachment();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		Intent intent = getIntent();
		fileLinks = intent.getStringArrayExtra("fileLinks");
		mimeTypes = intent.getStringArrayExtra("mimeTypes");
		// The page shown first defaults to 0 when the extra is absent.
		int currentlyViewedItem = intent.getIntExtra("fileLinksIndex", 0);
		pager = (ExtendedViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new TouchImageAdapter(fileLinks, mimeTypes, this));
		pager.setCurrentItem(currentlyViewedItem);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.attachments_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the read-attachment item is handled; any other item returns false.
		if (item.getItemId() == R.id.read_attachment) {
			getAttachment(null);
			result = true;
		}
		return result;
	}
	
	/**
	 * Same setup as the email path but with open true. After the download the task launches
	 * ACTION_VIEW, or reports an error if no app resolves.
	 */
	public void openCurrentAttachment() {
		
		int current = pager.getCurrentItem();
		String fileLink = fileLinks[current];
		String mimeType = mimeTypes[current];
		task = (DownloadTask) new DownloadTask(mimeType, true, this, null).
				execute(fileLink);
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.downloading_attachment));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		dialog.show();
	}
	
	/**
	 * Links a preview download back to its page: the inflated view, its position, and the adapter
	 * that can switch the page to an icon. The base success hook does nothing; subclasses override
	 * it.
	 */
	private class DownloadResultHandlerBase {
		
		View preview;
		ViewGroup container;
		int position;
		TouchImageAdapter imageAdapter;
		
		DownloadResultHandlerBase(View preview, ViewGroup container,
				int position, TouchImageAdapter imageAdapter) {
			this.preview = preview;
			this.container = container;
			this.position = position;
			this.imageAdapter = imageAdapter;
		}
		
		void hideProgressIndicator() {
			((ProgressBar) preview.findViewById(R.id.attachment_progress_indicator)).
					setVisibility(View.GONE);
		}
		
		/**
		 * Reads the whole file into one array sized by its length. Returns null when the file is
		 * missing or reading throws, and callers treat null as a failed preview.
		 */
		byte[] readFileNamed(Uri fileUri) {
			
			byte[] result = null;
			File file = new File(fileUri.getPath());
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					result = new byte[(int) file.length()];
					fis.read(result);
					fis.close();
				} catch (IOException e) {
					// Fall through
				}
			}
			return result;
		}
		
		/**
		 * Marks the page icon-only and notifies the adapter. Because getItemPosition answers
		 * POSITION_NONE, the pager rebuilds its pages, and instantiateItem then takes the icon
		 * branch for this position.
		 */
		void refreshIconView() {
			
			imageAdapter.setForceToIcon(position, true);
			imageAdapter.notifyDataSetChanged();
		}
		
		void successDownloadHandler(Uri file) {}
	}

	private class TextDownloadResultHandler extends DownloadResultHandlerBase {
		
		TextDownloadResultHandler(View preview, ViewGroup container,
				int position, TouchImageAdapter imageAdapter) {
			super(preview, container, position, imageAdapter);
		}
		
		@Override
		public void successDownloadHandler(Uri fileUri) {
			
			hideProgressIndicator();
			
			// Set text
			TextView text = (TextView) preview.findViewById(R.id.attachment_text);
			text.setVisibility(View.VISIBLE);
			byte[] contents = readFileNamed(fileUri);
			if (contents != null) {
				// The bytes are decoded with the platform default charset.
				String textContent = new String(contents);
				text.setText(textContent);
				// Lets text longer than the view scroll inside the TextView.
				text.setMovementMethod(new ScrollingMovementMethod());
			} else {
				refreshIconView();
			}
		}
	}
	
	/**
	 * Maps an exact MIME string to a label, so "text/csv" gives "Comma Separated Values". Any
	 * unlisted string, including one with parameters such as "text/plain; charset=utf-8", gives
	 * "Unknown File". A null type throws NullPointerException from the string switch.
	 */
	private static String getFileType(String mimeType) {
		
		String filetype = "Unknown File";
		switch (mimeType) {
		case "image/bmp":
			filetype = "BMP Image";
			break;
		case "image/gif":
			filetype = "GIF Image";
			break;
		case "image/jpeg":
			filetype = "JPEG Image";
			break;
		case "image/pjpeg":
			filetype = "PJPEG Image";
			break;
		case "image/png":
			filetype = "PNG Image";
			break;
		case "application/msword":
			filetype = "Word";
			break;
		case "application/vnd.ms-excel":
			filetype = "Excel";
			break;
		case "application/vnd.ms-powerpoint":
			filetype = "PowerPoint";
			break;
		case "application/pdf":
			filetype = "PDF";
			break;
		case "text/plain":
			filetype = "Text";
			break;
		case "text/richtext":
			filetype = "Rich Text";
			break;
		case "video/mp4":
			filetype = "MP4 Video";
			break;
		case "text/csv":
			filetype = "Comma Separated Values";
			break;
		}
		return filetype;
	}
	
	class TouchImageAdapter extends PagerAdapter {

		String[] fileLinks, mimeTypes;
		Activity parentActivity;
		/**
		 * One flag per page, allocated lazily at getCount() size by the two methods below. A true
		 * flag makes the page render as an icon card.
		 */
		boolean[] forcePositionToIcon;

		public TouchImageAdapter(String[] fileLinks, String[] mimeTypes,
				Activity parentActivity) {
			this.fileLinks = fileLinks;
			this.mimeTypes = mimeTypes;
			this.parentActivity = parentActivity;
		}

		@Override
		public int getCount() {
			return fileLinks.length;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt on every data change
			return POSITION_NONE;
      	}
		
		@Override
		public View instantiateItem(ViewGroup container, final int position) {

			// Caching in memory and on disk lets a revisited image page be served from the
			// loader's cache.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).build();
			LayoutInflater inflater = (LayoutInflater) container.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			// Lowercasing lets "IMAGE/JPEG" match. Most tests use contains, so types with
			// parameters still match; text/plain alone needs an exact match.
			final String mimeType = mimeTypes[position].toLowerCase();
			final String fileLink = fileLinks[position];
			String[] fileLinkParts = fileLink.split("/");
			final String filename = fileLinkParts.length > 0 ?
					fileLinkParts[fileLinkParts.length - 1] : "";
			// Types that pass every branch leave view null and get the icon card below, for
			// example image/png or application/pdf. So does any page flagged after a failed text
			// download.
			if (!positionIsIcon(position)) {
				if (mimeType.contains("image/bmp") || mimeType.contains("image/jpeg") ||
						mimeType.contains("image/pjpeg")) {
					view = inflater.inflate(R.layout.image_preview, container, false);
					TouchImageView image = (TouchImageView) view.findViewById(R.id.attachment);
					ImageLoader.getInstance().displayImage(fileLink, image, options);
				} else if (mimeType.equals("text/plain") || mimeType.contains("text/csv")) {
					view = inflater.inflate(R.layout.text_preview, container, false);
					ProgressBar bar = (ProgressBar) view.findViewById(R.id.attachment_progress_indicator);
					bar.setVisibility(View.VISIBLE);
					DownloadResultHandlerBase handler = new TextDownloadResultHandler(view, container, position, this);
					// Passing a handler makes the task only record the downloaded URI and report
					// back through onPostExecute, rather than opening or sending the file.
					new DownloadTask(mimeType, false, parentActivity, handler).execute(fileLink);
				} else if (mimeType.contains("image/gif") || mimeType.contains("video/mp4")) {
					view = inflater.inflate(R.layout.web_preview, container, false);
					WebView gifView = (WebView) view.findViewById(R.id.attachment_webView);
					gifView.loadUrl(fileLink);
				}
			}
			if (view == null) {
				// showAttachmentPreview already adds its view to the container, so the add below
				// checks for a parent first. Adding a view that already has a parent throws
				// IllegalStateException.
				view = showAttachmentPreview(container, view, mimeType, filename, position);
			}
			TextView smallLabel = (TextView) view.findViewById(R.id.attachment_label);
			Resources resources = container.getResources();
			// Page numbers are one-based: position 2 of 5 pages formats with 3 and 5.
			smallLabel.setText(String.format(resources.getString(R.string.attachment_pager_format),
					(position + 1), fileLinks.length));
			if (view.getParent() == null) {
				container.addView(view);
			}
			view.setTag(Integer.valueOf(position));
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			  container.removeView((View) object);
		}
		
		Boolean positionIsIcon(int position) {
			if (forcePositionToIcon == null) {
				forcePositionToIcon = new boolean[getCount()];
			}
			return forcePositionToIcon[position];
		}
		
		void setForceToIcon(int position, boolean value) {
			if (forcePositionToIcon == null) {
				forcePositionToIcon = new boolean[getCount()];
			}
			forcePositionToIcon[position] = value;
		}
		
		/**
		 * Builds the icon card: a type label, the filename, and a drawable chosen by substring.
		 * Types with no drawable get unknown_preview, so image/png shows "PNG Image" beside the
		 * unknown icon. A non-null view passed in is removed first, but instantiateItem passes
		 * null.
		 */
		View showAttachmentPreview(ViewGroup container, View view, String mimeType, String filename, int position) {
			
			LayoutInflater inflater = (LayoutInflater) container.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (view != null) {
				container.removeView(view);
			}
			view = inflater.inflate(R.layout.attachment_preview, container, false);
			TextView type = (TextView) view.findViewById(R.id.attachment_type);
			type.setText(getFileType(mimeType));
			TextView file = (TextView) view.findViewById(R.id.filename);
			file.setText(filename);
			ImageView image = (ImageView) view.findViewById(R.id.attachment);
			if (mimeType.contains("application/vnd.ms-excel")) {
				image.setImageResource(R.drawable.exl_preview);
			} else if (mimeType.contains("application/msword")) {
				image.setImageResource(R.drawable.doc_preview);
			} else if (mimeType.contains("application/vnd.ms-powerpoint")) {
				image.setImageResource(R.drawable.ppt_preview);
			} else if (mimeType.contains("application/pdf")) {
				image.setImageResource(R.drawable.pdf_preview);
			} else if (mimeType.contains("text/csv")) {
				image.setImageResource(R.drawable.csv_preview);
			} else if (mimeType.contains("text/richtext")) {
				image.setImageResource(R.drawable.rtf_preview);
			} else if (mimeType.contains("text/plain")) {
				image.setImageResource(R.drawable.txt_preview);
			} else {
				image.setImageResource(R.drawable.unknown_preview);
			}
			Resources resources = container.getResources();
			TextView smallLabel = (TextView) view.findViewById(R.id.attachment_label);
			smallLabel.setText(String.format(resources.getString(R.string.attachment_pager_format),
					(position + 1), fileLinks.length));
			container.addView(view);
			return view;
		}
	}
	
	/**
	 * Downloads one link on a background thread. The end step is chosen in order: with a handler
	 * it only records the file; with open it launches a viewer; otherwise it offers the file for
	 * sending.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Void> {
		
		private String mimeType;
		private boolean open = false;
		/**
		 * Set by any exception in doInBackground. onPostExecute reads it on the UI thread to
		 * choose the failure path.
		 */
		private boolean error = false;
		private Activity activity;
		private DownloadResultHandlerBase handler = null;
		private Uri downloadedFile = null;
		
		public DownloadTask(String mimeType, boolean open, Activity activity,
				DownloadResultHandlerBase handler) {
			this.mimeType = mimeType;
			this.open = open;
			this.activity = activity;
			this.handler = handler;
		}

		@Override
	    protected Void doInBackground(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;

	        try {
	        	
	            URL url = new URL(sUrl[0]);
	            OkHttpClient client = new OkHttpClient();
	            // OkHttp calls authenticate after a server challenge and retries the request with
	            // Basic credentials built from the stored user name and saved password. Returning
	            // null from authenticateProxy leaves proxy challenges unanswered.
	            client.setAuthenticator(new Authenticator() {
					
					@Override
					public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
						return null;
					}
					
					@Override
					public Request authenticate(Proxy proxy, Response response) throws IOException {
						
						String credentials = Credentials.basic(
								UserInformation.userInfo().getApiUser().getUserName(), CommonHelpers.getSavedPassword());
						return response.request().newBuilder().header("Authorization", credentials).build();
					}
				});
	            Request request = new Request.Builder().url(url).build();
	            Response response = client.newCall(request).execute();
	            // A non-2xx response becomes an IOException and lands in the catch that sets
	            // error.
	            if (!response.isSuccessful()) {
	            	throw new IOException();
	            }

	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            long fileLength = response.body().contentLength();

	            // download the file
	            input = response.body().byteStream();
	            // build file URI
	            File root = getBaseContext().getExternalFilesDir(null);
	            if (root == null) {
	            	throw new IOException();
	            } else {
	            	// The preview folder is deleted and recreated before each download, and a
	            	// failure at either step aborts with an error. The file itself is written at
	            	// the root, beside that folder.
	            	File previewFolder = new File(root, "preview");
	            	boolean proceed = true;
	            	if (previewFolder.exists()) {
	            		proceed = previewFolder.delete();
	            	}
	            	if (!proceed) {
	            		throw new IOException();
	            	}
	            	proceed = previewFolder.mkdirs();
	            	if (!proceed) {
	            		throw new IOException();
	            	}
	            	String[] parts = url.toString().split("/");
	            	if (parts.length > 0) {
	            		String filename = parts[parts.length - 1];
	            		// This follows the same naming rule as canOpenCurrentAttachment, so both
	            		// point at root plus the link's last path segment.
	            		Uri fileUri = Uri.withAppendedPath(Uri.parse(root.toURI().toString()), filename);
	            		output = new FileOutputStream(fileUri.getPath());
	            		byte data[] = new byte[4096];
	            		long total = 0;
	            		int count;
	            		while ((count = input.read(data)) != -1) {
	            			// allow canceling with back button
	            			if (isCancelled()) {
	            				input.close();
	            				output.close();
	            				dialog.dismiss();
	            				return null;
	            			}
	            			total += count;
	            			// publishing the progress....
	            			if (fileLength > 0) { // only if total length is known
	            				// The product is computed in long before dividing, which avoids
	            				// int overflow on large files; for example, 2048 of 8192 bytes
	            				// gives 25.
	            				publishProgress((int) (total * 100 / fileLength));
	            			}
	            			output.write(data, 0, count);
	            		}
	            		if (handler != null) {
	            			downloadedFile = fileUri;
	            		} else if (open) {
	            			Intent intent = new Intent(Intent.ACTION_VIEW);
	            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			intent.setDataAndType(fileUri, mimeType);
	            			List<ResolveInfo> activities = getPackageManager().
	            					queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	            			if (activities.size() > 0) {
	            				startActivity(intent);
	            			} else {
	            				// With no viewer resolved, the throw sets error and the UI then
	            				// shows the download error message.
	            				throw new Exception();
	            			}
	            		} else {
	            			Intent intent = new Intent(Intent.ACTION_SEND);
	            			intent.setType("plain/text");
	            			// The file URI travels in EXTRA_STREAM, so the app picked in the
	            			// chooser receives the downloaded file.
	            			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
	            			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            			startActivity(Intent.createChooser(intent, getString(R.string.send_attachment)));
	            		}
	            	} else {
	            		throw new Exception();
	            	}
	            }
	        } catch (Exception e) {
	        	error = true;
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } catch (IOException ignored) {
	            }

	        }
	        // A preview shows no dialog, so it leaves the one of an open or email download alone.
	        if (dialog != null && handler == null) {
	        	dialog.dismiss();
	        }
	        return null;
	    }
		
		@Override
	    protected void onPostExecute(Void result) {
			// On a normal finish, a failed preview becomes an icon card, a failed open or send
			// shows an error message, and a successful preview passes its saved URI to the
			// handler. A successful open or send has already started its activity, so nothing more
			// happens.
			if (error && handler != null) {
				handler.refreshIconView();
			} else if (error) {
				CommonHelpers.showErrorMessage(activity,
						getString(R.string.error_downloading_attachment));
	        } else if (handler != null) {
	        	handler.successDownloadHandler(downloadedFile);
			}
	    }

		@Override
	    protected void onProgressUpdate(Integer... progress) {
	        // The dialog field is shared, so progress from any running task, preview downloads
	        // included, moves the bar of whichever dialog is current.
	        if (dialog != null) {
	        	dialog.setProgress(progress[0]);
	        }
	    }
	}
}
