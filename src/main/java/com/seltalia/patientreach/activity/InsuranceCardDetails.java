/*
 * Shows one insurance card's front and back images with a flip control and a list of subscribers
 * who share it, and saves, updates or removes the card through PatientReachAPI. A card index of -1
 * marks an unsaved card. Saving an unsaved card sends both images and the subscriber list in one
 * call, answered by SaveNewCardCallback. A stored card is updated with separate image and
 * subscriber calls, answered by this activity's own success and failure, which read the
 * imagesChanged, subscribersChanged and removingCard flags. Each side is drawn by a fresh
 * CardFragment whose image load reports back to the onLoading methods, which re-enable the flip
 * button.
 */
package com.seltalia.patientreach.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.joooonho.SelectableRoundedImageView;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.adapter.InsuranceSubscriberListAdapter;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.InsuranceCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class InsuranceCardDetails extends BaseActivity implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener, Callback<Void> {
    /**
     * Intent extra key for the Parcelable InsuranceCard; onCreate requires it, and onNewIntent
     * reads it to take over new image URLs.
     */
    public static String INSURANCE_CARD_EXTRA = "insuranceCardExtra";

    private InsuranceCard card;
    private Button removeButton;
    private InsuranceSubscriberListAdapter subscriberListAdapter;
    private Button flipButton;
    private boolean showingBack = false;
    /**
     * Written only through setSubscribersChanged; on save it decides whether a subscriber update
     * is sent, alone or chained after an image upload.
     */
    private boolean subscribersChanged = false;
    /**
     * Set only in onNewIntent when new images arrive; for a stored card it makes save upload the
     * images first.
     */
    private boolean imagesChanged = false;
    /**
     * Set once removal is confirmed, so the shared success and failure handlers pick the delete
     * event and the removed message instead of the update ones.
     */
    private boolean removingCard = false;
    /**
     * Kept in a field because the dismiss listeners run later and read the error from here rather
     * than from the callback parameter.
     */
    private RetrofitError error;
    /**
     * Creating a card answers with an InsuranceCard rather than Void, so it needs its own
     * callback; unlike the update failure path, its failure leaves the user on this screen.
     */
    private SaveNewCardCallback saveNewCardCallback = new SaveNewCardCallback();

    /**
     * Returns the largest power-of-two subsampling factor that keeps both halved sides at or above
     * the request. Example from getScaledImage with a 3264x2448 photo and a 428x270 request: the
     * halves are 1632 and 1224; factor 1 passes, giving 2; 816 and 612 pass, giving 4; 306>=270
     * but 408<428, so 4 is returned and the decoded bitmap is 816x612. Images no larger than the
     * request get 1.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            //Calculate the largest inSampleSize value that is a power of 2 and
            //keeps both height and with larger than the requested height and width
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private class SaveNewCardCallback implements Callback<InsuranceCard> {

        @Override
        public void failure(RetrofitError error) {
            // Stored before the dialog is dismissed so the listener below can add its message to
            // the event and build the readable error.
            InsuranceCardDetails.this.error = error;
            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("username", UserInformation.userInfo().getApiUser().getUserName());
                    if (InsuranceCardDetails.this.error != null) event.put("error", InsuranceCardDetails.this.error.getLocalizedMessage());
                    // The event map holds the username and, when there is one, the error message,
                    // and goes to FlurryAgent.logEvent with the created-error constant.
                    FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardCreatedError, event);
                    PatientReachAPI api = PatientReachAPI.getInstance();
                    String userReadableErrorMessage = api.userReadableErrorMessage(InsuranceCardDetails.this.error, InsuranceCardDetails.this);
                    CommonHelpers.showErrorMessage(InsuranceCardDetails.this, userReadableErrorMessage);
                }
            });
        }

        @Override
        public void success(InsuranceCard insuranceCard, Response response) {
            // All follow-up work is deferred to the listener handed to
            // CommonHelpers.dismissProgress.
            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("username", UserInformation.userInfo().getApiUser().getUserName());
                    FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardCreatedEvent, event);

                    String cardSavedMessage = InsuranceCardDetails.this.getString(R.string.card_saved);
                    Toast.makeText(getApplicationContext(), cardSavedMessage, Toast.LENGTH_LONG).show();

                    // Opens the card list, whose onResume fetches the cards again, so the new card
                    // appears there.
                    Intent intent = new Intent(InsuranceCardDetails.this, InsuranceCardList.class);
                    InsuranceCardDetails.this.startActivity(intent);
                }
            });
        }
    }

    /**
     * Acts only for an unsaved card (index -1). Each non-null image URL is parsed as a URI and the
     * file at its path is deleted; stored cards keep their images, and the result of delete is
     * ignored.
     */
    public void cleanupCardImages() {
        if (this.card.getUserInsuranceCardIdx() == -1) {
            if (this.card.getFrontImageUrl() != null) {
                Uri imageUri = Uri.parse(this.card.getFrontImageUrl());
                File imageFile = new File(imageUri.getPath());
                imageFile.delete();
            }
            if (this.card.getBackImageUrl() != null) {
                Uri imageUri = Uri.parse(this.card.getBackImageUrl());
                File imageFile = new File(imageUri.getPath());
                imageFile.delete();
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        this.error = error;
        CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Map<String, String> event = new HashMap<String, String>();
                event.put("username", UserInformation.userInfo().getApiUser().getUserName());
                if (InsuranceCardDetails.this.error != null) event.put("error", InsuranceCardDetails.this.error.getLocalizedMessage());
                if (InsuranceCardDetails.this.removingCard)
                    FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardDeletedError, event);
                else
                    FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardUpdatedError, event);

                PatientReachAPI api = PatientReachAPI.getInstance();
                String userReadableErrorMessage = api.userReadableErrorMessage(InsuranceCardDetails.this.error, InsuranceCardDetails.this);
                CommonHelpers.showErrorMessage(InsuranceCardDetails.this, userReadableErrorMessage);

                Intent intent = new Intent(InsuranceCardDetails.this, InsuranceCardList.class);
                InsuranceCardDetails.this.startActivity(intent);
            }
        });
    }

    /**
     * The button stays disabled until the new fragment's image load reaches an onLoading callback,
     * so further taps wait for the image. The toggled showingBack picks the face, and the replace
     * uses the flip animators in both directions.
     */
    public void flipCard(View view) {
        this.flipButton.setEnabled(false);
        this.showingBack = !this.showingBack;
        CardFragment newFragment = newCardFragment();
        newFragment.front = !this.showingBack;
        FragmentManager fragManager = getFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        fragTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .replace(R.id.insurance_image_container, newFragment)
                .commit();
    }

    /*
    Images larger than 1.5 times the 428x270 card size are scaled down before upload.
     */
    public TypedFile getScaledImage(boolean front) {
        // The threshold is 642x405, but larger images are subsampled against 428x270, so the
        // result usually lands between the two sizes.
        int targetW = (int)(428 * 1.5);
        int targetH = (int)(270 * 1.5);

        Uri imageUri = Uri.parse(front ? this.card.getFrontImageUrl() : this.card.getBackImageUrl());
        String filePath = imageUri.getPath();

        TypedFile file = null;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without building pixels, so the size
        // check costs no bitmap memory.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        if (photoW > targetW || photoH > targetH) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(photoW, photoH, 428, 270);
            // Decoding with inSampleSize divides each side by the factor.
            Bitmap scaledBitmap = BitmapFactory.decodeFile(filePath, options);

            FileOutputStream outStream = null;
            File outFile;
            try {
                // Written as a lossless PNG into a new temp file in the cache directory; an
                // IOException returns null, which both save paths report as an image error.
                outFile = File.createTempFile("card_capture", ".png", this.getCacheDir());
                outStream = new FileOutputStream(outFile);
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    // the scaled file can't be trusted if it couldn't be closed
                    return null;
                }
            }

            // The card now points at the scaled copy and the original capture file is deleted, so
            // later uploads and cleanupCardImages work on the new file.
            Uri newImageUri = Uri.fromFile(outFile);
            if (front)
                this.card.setFrontImageUrl(newImageUri.toString());
            else
                this.card.setBackImageUrl(newImageUri.toString());
            File fileToDelete = new File(filePath);
            fileToDelete.delete();
            file = new TypedFile("multipart/form-data", outFile);
        } else {
            // Images within the threshold are sent as they are, and the card's URL stays
            // unchanged.
            file = new TypedFile("multipart/form-data", new File(filePath));
        }
        return file;
    }

    /**
     * Builds a fragment that shares this activity's card object, with the screen width in pixels
     * and this activity as the load listener. setRetainInstance keeps the same instance, and so
     * these public fields, across configuration changes.
     */
    public CardFragment newCardFragment() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        CardFragment newFragment = new CardFragment();
        newFragment.card = InsuranceCardDetails.this.card;
        newFragment.screenWidth = screenWidth;
        newFragment.imageLoadingListener = InsuranceCardDetails.this;
        newFragment.setRetainInstance(true);
        return newFragment;
    }

    @Override
    public void onBackPressed() {
        // Deletes local capture files of an unsaved card and opens the list explicitly; super is
        // not called, so the default back handling does not run.
        this.cleanupCardImages();
        Intent intent = new Intent(this, InsuranceCardList.class);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_card_details);
        this.removeButton = (Button)findViewById(R.id.remove_button);

        Intent intent = getIntent();
        // Precondition: the starting intent must carry the card, since the next line dereferences
        // it.
        this.card = intent.getParcelableExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA);
        // A re-created screen goes on with the card and changes it had, such as retaken photos.
        if (savedInstanceState != null) {
            this.card = savedInstanceState.getParcelable(InsuranceCardDetails.INSURANCE_CARD_EXTRA);
            this.imagesChanged = savedInstanceState.getBoolean("imagesChanged");
            this.subscribersChanged = savedInstanceState.getBoolean("subscribersChanged");
        }
        // An unsaved card has no server record to remove, so the remove button is hidden.
        if (this.card.getUserInsuranceCardIdx() == -1) {
            this.removeButton.setVisibility(View.GONE);
        }

        ListView subscriberList = (ListView)findViewById(R.id.subscriber_list);
        this.subscriberListAdapter = new InsuranceSubscriberListAdapter();
        this.subscriberListAdapter.setInsuranceCardDetails(this);
        subscriberList.setAdapter(this.subscriberListAdapter);
        // The adapter is given this activity, which exposes setSubscribersChanged, and is seeded
        // with the card's current subscriber indexes.
        this.subscriberListAdapter.setActiveSubscribers(card.getSubscriberIdxs());

        UserInformation info = UserInformation.userInfo();
        // With one subscriber or none there is nobody to share with, so the sharing header is
        // hidden.
        if (info.getSubscribers().size() <= 1) {
            View dependentList = findViewById(R.id.share_header);
            dependentList.setVisibility(View.GONE);
        }

        this.flipButton = (Button)findViewById(R.id.flip_button);

        // Only on a first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            CardFragment newFragment = newCardFragment();
            newFragment.front = true;
            getFragmentManager().beginTransaction()
                    .add(R.id.insurance_image_container, newFragment)
                    .commit();
        } else {
            // The retained fragment still shows its face, and its load labels the flip button.
            this.showingBack = !((CardFragment) getFragmentManager().findFragmentById(R.id.insurance_image_container)).front;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_insurance, menu);
        return true;
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        this.flipButton.setEnabled(true);
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // Re-enables flipping and labels the button with the side the next tap will show.
        this.flipButton.setEnabled(true);
        if (this.showingBack) {
            this.flipButton.setText(this.getString(R.string.show_front));
        } else {
            this.flipButton.setText(this.getString(R.string.show_back));
        }
    }

    @Override
    public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        this.flipButton.setEnabled(true);
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(InsuranceCardDetails.INSURANCE_CARD_EXTRA, this.card);
        outState.putBoolean("imagesChanged", this.imagesChanged);
        outState.putBoolean("subscribersChanged", this.subscribersChanged);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        InsuranceCard insCard = intent.getParcelableExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA);
        // An intent without a card is ignored. The old capture files are deleted before the URLs
        // are overwritten, which cleanupCardImages does only for an unsaved card.
        if (insCard != null) {
            //remove the files of the previous capture before replacing them
            this.cleanupCardImages();
            this.card.setFrontImageUrl(insCard.getFrontImageUrl());
            this.card.setBackImageUrl(insCard.getBackImageUrl());

            this.flipButton.setEnabled(false);
            // A new capture always shows the front side first.
            this.showingBack = false;
            CardFragment newFragment = newCardFragment();
            newFragment.front = !this.showingBack;
            FragmentManager fragManager = this.getFragmentManager();
            FragmentTransaction fragTransaction = fragManager.beginTransaction();
            fragTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.insurance_image_container, newFragment)
                    .commit();

            // Marks the images for upload on the next save; the card index is untouched, so a
            // stored card takes the update path.
            this.imagesChanged = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save order: an unsaved card is created with its images and subscribers. Otherwise
        // changed images are uploaded, with any subscriber change chained from success. Otherwise
        // only subscribers are sent. With nothing changed the screen just finishes.
        switch (item.getItemId()) {
            case R.id.save_insurance:
                if (this.card.getUserInsuranceCardIdx() == -1) {
                    CommonHelpers.showProgress(this, getString(R.string.saving_card));
                    this.saveNewCard();
                } else if (this.imagesChanged) {
                    CommonHelpers.showProgress(this, getString(R.string.saving_card));
                    UserInformation info = UserInformation.userInfo();
                    int userIdx = info.getApiUser().getApiUserIdx();
                    TypedFile frontImage = this.getScaledImage(true);
                    TypedFile backImage = this.getScaledImage(false);
                    // Either image may be null when scaling failed; the user then gets the image
                    // error and the card list instead of an upload.
                    if (frontImage == null || backImage == null) {
                        CommonHelpers.dismissProgress();
                        CommonHelpers.showErrorMessage(this, this.getString(R.string.image_error));
                        Intent intent = new Intent(this, InsuranceCardList.class);
                        this.startActivity(intent);
                    } else {
                        PatientReachAPI api = PatientReachAPI.getInstance();
                        api.saveInsuranceCardImages(userIdx, this.card.getUserInsuranceCardIdx(), frontImage, backImage, this);
                    }
                } else if (this.subscribersChanged) {
                    CommonHelpers.showProgress(this, getString(R.string.saving_card));
                    UserInformation info = UserInformation.userInfo();
                    int userIdx = info.getApiUser().getApiUserIdx();
                    List<Integer> subscriberIdxs = this.subscriberListAdapter.getActiveSubscribers();
                    PatientReachAPI api = PatientReachAPI.getInstance();
                    api.setInsuranceSubscribers(userIdx, this.card.getUserInsuranceCardIdx(), subscriberIdxs, this);
                } else {
                    this.finish();
                }
                break;
        }
        return true;
    }

    /**
     * Only the Yes button sets removingCard and calls removeInsuranceCard with this activity as
     * the callback; No just closes the dialog.
     */
    public void removeCard(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.remove_card_prompt);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InsuranceCardDetails.this.removingCard = true;
                CommonHelpers.showProgress(InsuranceCardDetails.this, InsuranceCardDetails.this.getString(R.string.removing_card));
                UserInformation info = UserInformation.userInfo();
                int userIdx = info.getApiUser().getApiUserIdx();
                PatientReachAPI api = PatientReachAPI.getInstance();
                api.removeInsuranceCard(userIdx, InsuranceCardDetails.this.card.getUserInsuranceCardIdx(), InsuranceCardDetails.this );
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
        alertDialogBuilder.show();
    }

    public void saveNewCard() {
        UserInformation info = UserInformation.userInfo();
        int userIdx = info.getApiUser().getApiUserIdx();

        TypedFile frontImage = this.getScaledImage(true);
        TypedFile backImage = this.getScaledImage(false);
        if (frontImage == null || backImage == null) {
            CommonHelpers.dismissProgress();
            CommonHelpers.showErrorMessage(this, this.getString(R.string.image_error));
            Intent intent = new Intent(this, InsuranceCardList.class);
            this.startActivity(intent);
        } else {
            // The indexes are sent as a bracketed string. Example: subscribers 3 and 7 build "3",
            // then "3,7", and are sent as "[3,7]"; an empty list sends "[]".
            List<Integer> subscriberIdxs = this.subscriberListAdapter.getActiveSubscribers();
            String subscriberIdxsString = null;
            for (Integer subscriberIdx : subscriberIdxs) {
                if (subscriberIdxsString != null)
                    subscriberIdxsString += "," + subscriberIdx;
                else
                    subscriberIdxsString = subscriberIdx.toString();
            }
            if (subscriberIdxsString == null)
                subscriberIdxsString = "[]";
            else
                subscriberIdxsString = "[" + subscriberIdxsString + "]";

            PatientReachAPI api = PatientReachAPI.getInstance();
            api.saveInsuranceCard(userIdx, subscriberIdxsString, frontImage, backImage, this.saveNewCardCallback);
        }
    }

    public void setSubscribersChanged(boolean subscribersChanged) {
        this.subscribersChanged = subscribersChanged;
    }

    @Override
    public void success(Void aVoid, Response response) {
        // With both flags set, this first success is the image upload. Clearing both flags before
        // sending the subscriber update with this same callback makes its success fall into the
        // else branch, so the chain runs once.
        if (this.imagesChanged && this.subscribersChanged) {
            this.subscribersChanged = false;
            this.imagesChanged = false;
            //save updated subscribers
            UserInformation info = UserInformation.userInfo();
            int userIdx = info.getApiUser().getApiUserIdx();
            List<Integer> subscriberIdxs = this.subscriberListAdapter.getActiveSubscribers();
            PatientReachAPI api = PatientReachAPI.getInstance();
            api.setInsuranceSubscribers(userIdx, this.card.getUserInsuranceCardIdx(), subscriberIdxs, this );
        } else {
            //we're done
            CommonHelpers.dismissProgress(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("username", UserInformation.userInfo().getApiUser().getUserName());
                    if (InsuranceCardDetails.this.removingCard)
                        FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardDeletedEvent, event);
                    else
                        FlurryAgent.logEvent(CommonHelpers.kFlurryInsuranceCardUpdatedEvent, event);

                    String text;
                    if (InsuranceCardDetails.this.removingCard) {
                        text = InsuranceCardDetails.this.getString(R.string.card_removed);
                    } else {
                        text = InsuranceCardDetails.this.getString(R.string.card_saved);
                    }
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    InsuranceCardDetails.this.finish();
                }
            });
        }
    }

    public void updateImages(View view) {
        // Opens capture instructions with the edit origin; onNewIntent takes in an intent carrying
        // a card with new image URLs.
        Intent intent = new Intent(this, CardCaptureInstructions.class);
        intent.putExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA, CardCaptureReview.CAPTURE_ORIGIN_EDIT);
        this.startActivity(intent);
    }

    /**
     * Draws one face of the card. The activity sets card, front, screenWidth and
     * imageLoadingListener before the fragment is attached, and onCreateView reads them; it sets
     * imageLoadingListener again to the activity the fragment is in.
     */
    public static class CardFragment extends Fragment {

        private DisplayImageOptions displayOptions;

        public InsuranceCard card;
        public boolean front;
        public int screenWidth;
        public com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener;

        public CardFragment() {
            displayOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            SelectableRoundedImageView cardImage = (SelectableRoundedImageView)inflater.inflate(R.layout.insurance_card_image, container, false);
            //calculate width/height so that the sides fully occupy the screen minus 32px margin
            int width = (this.screenWidth - 64);
            int height = (int)(Math.floor( (1.0 / InsuranceCard.aspectRatio) * width ));
            int cornerRadius = (int)Math.floor(height / InsuranceCard.heightToCornerRatio);
            ViewGroup.LayoutParams params = cardImage.getLayoutParams();
            params.width = width;
            params.height = height;
            int cornerDp = (int)(cornerRadius / container.getResources().getDisplayMetrics().density);
            cardImage.setCornerRadiiDP(cornerDp, cornerDp, cornerDp, cornerDp);

            // The front flag picks the URL. The load reports to imageLoadingListener, which is the
            // activity, so flip is re-enabled whether the load completes, fails or is cancelled.
            // A retained fragment outlives its activity, so the listener is the one it is in now.
            this.imageLoadingListener = (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) getActivity();
            String imgUrl = this.front ? this.card.getFrontImageUrl() : this.card.getBackImageUrl();
            ImageLoader.getInstance().displayImage(imgUrl, cardImage, this.displayOptions, this.imageLoadingListener);

            return cardImage;
        }
    }
}
