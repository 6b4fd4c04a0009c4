/*
 * Drives the practice home screen for whichever subscriber UserInformation currently holds.
 * onCreate wires click handlers and a fling gesture detector, then initWithCurrentSubscriber fills
 * the views from the subscriber; onNewIntent runs that fill again. On every onResume, three badges
 * (unread secure messages, appointments awaiting confirmation, payment balance) are looked up
 * again, each by a background API call whose callback fades the badge in or out. The badges are
 * tinted with colorValue, which initWithCurrentSubscriber must have set first. slide() toggles the
 * practice information panel and is shared by two tap targets and the vertical fling handler.
 * Without a current subscriber, onResume looks up no badge.
 */
package com.seltalia.patientreach.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.Location;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.Subscriber;
import com.seltalia.patientreach.support.ProviderCommonDisplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PracticeHome extends BaseActivity {

    /**
     * Used as the extra key when opening Account, carrying the current subscriber index as a
     * String.
     */
    public static String practiceHome = "practiceHome";
    /**
     * Holds this activity so the anonymous callbacks and listeners below can pass it as a Context.
     */
    private PracticeHome mSelfPointer;
    /**
     * Stays null until onCreate finds a current subscriber; both touch overrides check for null
     * before passing events to it.
     */
    private GestureDetectorCompat mDetector;
    Context context;
    /**
     * Mirrors the panel state set by slide(): true while the practice information detail is
     * expanded.
     */
    boolean actionsShown = false;
    private FrameLayout secureMessagesNotificationLayout;
    /**
     * Subscriber color from initWithCurrentSubscriber; used for the top and bottom bars, the
     * tinted icons and every badge background.
     */
    private int colorValue;
    private FrameLayout paymentNotificationLayout;
    private FrameLayout appointmentsNotificationLayout;

    private void showPaymentNotification() {
        // Hidden before any request is made, so the badge stays hidden when payments are not
        // allowed or the call fails.
        paymentNotificationLayout.setVisibility(View.INVISIBLE);
        // When the subscriber does not allow payments, no request is made and the badge stays
        // invisible.
        if (UserInformation.userInfo().getCurrentSubscriber().allowPayments()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // getPayments takes the subscriber index first and the API user index second,
                    // the reverse of getAppointments below.
                    int subID = UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx();
                    PatientReachAPI.getInstance().getPayments(subID, UserInformation.userInfo().getApiUser().getApiUserIdx(), new Callback<PaymentSummary>() {
                        @Override
                        public void success(PaymentSummary paymentSummary, Response response) {
                            // Only a positive adjusted balance raises the badge; a zero or
                            // negative balance takes the fade-out branch.
                            if (paymentSummary.getAdjAmtBalance() > 0) {
                                paymentNotificationLayout.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
                                TextView messagesCount = (TextView) findViewById(R.id.practice_home_payments_notification_count);
                                // The badge shows a fixed "1" as a flag that a balance is owed,
                                // not a count of payments.
                                messagesCount.setText("1");
                                Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadein);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The badge only becomes VISIBLE with full alpha once the
                                        // fade-in finishes, so it ends fully opaque.
                                        paymentNotificationLayout.setVisibility(View.VISIBLE);
                                        paymentNotificationLayout.setAlpha(1.0f);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                paymentNotificationLayout.startAnimation(animation);
                            } else {
                                // Fades out only when the badge is not already invisible, so an
                                // already hidden badge is not animated again.
                                if (paymentNotificationLayout.getVisibility() != View.INVISIBLE) {
                                    Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadeout);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            paymentNotificationLayout.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    paymentNotificationLayout.startAnimation(animation);
                                }

                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Failures are not shown to the user; they are only reported through
                            // FlurryAgent.logEvent with this parameter map.
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            // The message is added only when it is non-null, so the map may carry
                            // just the retrofitError tag.
                            if (error.getLocalizedMessage() != null) {
                                flurryParams.put("error", error.getLocalizedMessage());
                            }
                            // Names the failing method so the report says which of the three badge
                            // lookups failed.
                            flurryParams.put("retrofitError", "showPaymentNotification");
                            FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, flurryParams);
                        }
                    });
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showSecureMessageNotification() {
        // Reset to invisible on every call, so a count from an earlier resume never stays on
        // screen while the new request runs.
        secureMessagesNotificationLayout.setVisibility(View.INVISIBLE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int subscriberID = UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx();
                PatientReachAPI.getInstance().getMessageThreads(subscriberID, UserInformation.userInfo().getApiUser().getApiUserIdx(), new Callback<Conversation>() {
                    @Override
                    public void success(Conversation conversation, Response response) {
                        // With no threads at all nothing is changed, and the badge stays invisible
                        // from the reset above.
                        if (conversation.getApiSecureMsgThread().size() > 0) {
                            int numUnreadMessages = 0;
                            // Sums unread counts across all threads; threads with 2, 0 and 3
                            // unread give a badge of "5".
                            for (int i = 0; i < conversation.getApiSecureMsgThread().size(); ++i) {
                                numUnreadMessages += conversation.getApiSecureMsgThread().get(i).getUnreadMessageCount();
                            }

                            // Threads that exist but have zero unread in total take the fade-out
                            // branch instead.
                            if (numUnreadMessages > 0) {
                                secureMessagesNotificationLayout.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
                                TextView messagesCount = (TextView) findViewById(R.id.practice_home_messages_notification_count);
                                messagesCount.setText("" + numUnreadMessages);
                                Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadein);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        secureMessagesNotificationLayout.setVisibility(View.VISIBLE);
                                        secureMessagesNotificationLayout.setAlpha(1.0f);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                secureMessagesNotificationLayout.startAnimation(animation);
                            } else {
                                if (secureMessagesNotificationLayout.getVisibility() != View.INVISIBLE) {
                                    Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadeout);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            secureMessagesNotificationLayout.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    secureMessagesNotificationLayout.startAnimation(animation);
                                }

                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        if (error.getLocalizedMessage() != null) {
                            flurryParams.put("error", error.getLocalizedMessage());
                        }
                        flurryParams.put("retrofitError", "showSecureMessageNotification");
                        FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, flurryParams);
                    }
                });

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the practice information detail panel. Its current visibility decides whether to
     * collapse or expand it, and actionsShown and the arrow rotation are kept in step with that.
     */
    private void slide() {
        LinearLayout practiceInformationDetail = (LinearLayout) findViewById(R.id.practice_information_detail);

        ImageView arrow = (ImageView) findViewById(R.id.imageViewUpArrow);

        if (practiceInformationDetail.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(context,
                    R.anim.collapse_practice_information);
            // Set to GONE before the collapse animation starts, so the layout drops the panel's
            // space at once and the animation plays over it.
            practiceInformationDetail.setVisibility(View.GONE);
            practiceInformationDetail.startAnimation(slideDown);
            // Arrow at 0 degrees marks the collapsed state and 180 the expanded state.
            arrow.setRotation(0f);
            actionsShown = false;
        } else {
            // Made VISIBLE before the expand animation starts, because an animation on a GONE view
            // would not be drawn.
            practiceInformationDetail.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(context,
                    R.anim.expand_practice_information);
            practiceInformationDetail.startAnimation(slideUp);
            arrow.setRotation(180f);
            actionsShown = true;
        }
    }

    @Override
    /**
     * Dispatch onTouchEvent to the gesture detector
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the detector before normal dispatch, so a fling is seen even when a
        // child view handles the touch. The check covers the case where onCreate found no
        // subscriber.
        if (this.mDetector != null) {
            this.mDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Applies the current subscriber to every view that depends on it: image, provider address,
     * phone and contact, optional rows, colors and icons. onCreate calls it once and onNewIntent
     * calls it again so a changed subscriber is shown. It must run before the badge callbacks,
     * because it sets colorValue.
     */
    protected void initWithCurrentSubscriber() {

        ImageView imagePracticeImage = (ImageView) findViewById(R.id.imagePracticeImage);

        UserInformation.userInfo().fillSubscriberImage(this, imagePracticeImage);

        FragmentManager fragmentManager = getFragmentManager();
        LinearLayout providerInfoLayout = (LinearLayout) findViewById(R.id.providerInfoLayout);
        ProviderCommonDisplay.setProviderAddress(providerInfoLayout, fragmentManager);
        ProviderCommonDisplay.setProviderPhone(providerInfoLayout, fragmentManager);
        ProviderCommonDisplay.setProviderContact(providerInfoLayout, this);

        View webLinearLayout = findViewById(R.id.web_linear_layout);
        View webTopDivider = findViewById(R.id.web_top_divider);
        // Both web rows show only when the subscriber URL is non-empty; the row's click handler in
        // onCreate opens that URL.
        int visibility = View.GONE;
        if (UserInformation.userInfo().getCurrentSubscriber().getUrl().length() > 0) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        webTopDivider.setVisibility(visibility);
        webLinearLayout.setVisibility(visibility);

        LinearLayout paymentsLayout = (LinearLayout) findViewById(R.id.textViewPayments);
        View paymentsDivider = findViewById(R.id.textViewPaymentsDivider);

        // The payments row is hidden when payment features are not used at all. When they are
        // used, it is still shown even if payments are not allowed, with a different title.
        if (!UserInformation.userInfo().getCurrentSubscriber().usesPaymentFeatures()) {
            paymentsLayout.setVisibility(View.GONE);
            paymentsDivider.setVisibility(View.GONE);
        } else {
            paymentsLayout.setVisibility(View.VISIBLE);
            paymentsDivider.setVisibility(View.VISIBLE);
            TextView paymentTitle = (TextView) findViewById(R.id.payments_title_home);
            if (!UserInformation.userInfo().getCurrentSubscriber().allowPayments()) {
                paymentTitle.setText(this.getString(R.string.payment_disallowed_title));
            } else {
                paymentTitle.setText(this.getString(R.string.payments));
            }
        }

        // Saved in the field so the badge callbacks started from onResume can tint with the same
        // color.
        colorValue = UserInformation.userInfo().currentSubscriberColor();
        View topImageBar = findViewById(R.id.top_image_bar);
        topImageBar.setBackgroundColor(colorValue);

        View bottomImageBar = findViewById(R.id.bottom_image_bar);
        bottomImageBar.setBackgroundColor(colorValue);

        // The secure messages cell is hidden without secure messaging and shown again with it, so
        // a fill from onNewIntent matches the new subscriber.
        if (!UserInformation.userInfo().getCurrentSubscriber().isSecureMsgsEnabled()) {
            LinearLayout secureMessagesLayout = (LinearLayout) findViewById(R.id.secure_message_cell);
            secureMessagesLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.secure_message_cell).setVisibility(View.VISIBLE);
        }

        LinearLayout secureDocumentsLayout = (LinearLayout) findViewById(R.id.secure_documents_cell);
        View secureDocumentsDivider = findViewById(R.id.secure_documents_divider);

        // Documents are shown when either the public or the patient list is non-null and
        // non-empty; both null or both empty hides the row and its divider.
        if ((UserInformation.userInfo().getCurrentSubscriber().getPublicSecureDocuments() != null && UserInformation.userInfo().getCurrentSubscriber().getPublicSecureDocuments().size() > 0) ||
                (UserInformation.userInfo().getCurrentSubscriber().getPatientSecureDocuments() != null && UserInformation.userInfo().getCurrentSubscriber().getPatientSecureDocuments().size() > 0)) {
            secureDocumentsLayout.setVisibility(View.VISIBLE);
            secureDocumentsDivider.setVisibility(View.VISIBLE);
        } else {
            secureDocumentsLayout.setVisibility(View.GONE);
            secureDocumentsDivider.setVisibility(View.GONE);
        }


        // getDimension returns pixels, which are rounded to an int icon size shared by all icons
        // below.
        int iconSize = Math.round(getResources().getDimension(R.dimen.standard_icon_size));
        // The bubble is drawn 80 percent as tall as it is wide; a 48 px size gives a 48 by 38
        // image (38.4 rounded).
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.buttonSlideUp), "Bubble.svg", iconSize, Math.round(iconSize * 0.8f), colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageWebLink), "Link.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageMap), "Map.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imagePhone), "Phone.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageContact), "Contact.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewSecurePayments), "InstantPayment.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewAppointments), "Appointments.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewSecureMessage), "SecureMessage.svg", iconSize, iconSize, colorValue);
        CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewSecureDocuments), "SecureMessage.svg", iconSize, iconSize, colorValue);

        ImageView facebookImage = (ImageView) findViewById(R.id.facebook_icon);
        // The social icons are loaded without the subscriber color argument, unlike the tinted
        // icons above.
        CommonHelpers.loadSVGImage(facebookImage, "Facebook.svg", iconSize, iconSize);
        // Each social icon shows only for a non-null, non-empty ID or handle, matching the URLs
        // built in onClickFacebook and onClickTwitter.
        if (UserInformation.userInfo().getCurrentSubscriber().getFacebookID() != null && UserInformation.userInfo().getCurrentSubscriber().getFacebookID().length() > 0)
            facebookImage.setVisibility(View.VISIBLE);
        else
            facebookImage.setVisibility(View.GONE);

        ImageView twitterImage = (ImageView) findViewById(R.id.twitter_icon);
        CommonHelpers.loadSVGImage(twitterImage, "Twitter.svg", iconSize, iconSize);
        if (UserInformation.userInfo().getCurrentSubscriber().getTwitterHandle() != null && UserInformation.userInfo().getCurrentSubscriber().getTwitterHandle().length() > 0)
            twitterImage.setVisibility(View.VISIBLE);
        else
            twitterImage.setVisibility(View.GONE);

        // Called last, after all subscriber fields above have been applied.
        setupActionBar();
    }

    @Override
    public void onBackPressed() {

        // Reads the saved username's preferred provider set from shared preferences to decide how
        // back behaves.
        String username = CommonHelpers.getSavedUsername();
        SharedPreferences prefs = CommonHelpers.getSharedPrefs();
        Set<String> preferredSubscribers = CommonHelpers.getPreferredProviders(prefs, username);
        // With no preferred set stored, the back press is consumed and nothing happens.
        if (preferredSubscribers == null) {
            return;
        }

        // When exactly one subscriber is outside the preferred set, the task moves to the
        // background instead of finishing; for example, 4 subscribers with 3 preferred moves to
        // back, while 4 with 2 falls through to the normal back.
        if (UserInformation.userInfo().getSubscribers().size() == preferredSubscribers.size() + 1) {
            this.moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so the click handlers below can use it to build intents.
        this.context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_home);
        mSelfPointer = this;
        // Without a current subscriber the layout is shown with no handlers, no gesture detector
        // and no subscriber data.
        if (UserInformation.userInfo().getCurrentSubscriber() != null) {

            ImageView imagePracticeImage = (ImageView) findViewById(R.id.imagePracticeImage);
            imagePracticeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slide();
                }
            });

            View webLinearLayout = findViewById(R.id.web_linear_layout);
            webLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The URL is read at click time, so after onNewIntent the click follows the
                    // current subscriber.
                    String url = UserInformation.userInfo().getCurrentSubscriber().getUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            ImageView buttonSlideUp = (ImageView) findViewById(R.id.buttonSlideUp);
            buttonSlideUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slide();
                }
            });

            LinearLayout secureMessagesLayout = (LinearLayout) findViewById(R.id.textViewSecureMessages);
            secureMessagesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SecureMessageThreadList.class);
                    startActivity(intent);
                }
            });

            LinearLayout appointmentsLayout = (LinearLayout) findViewById(R.id.textViewAppointments);
            appointmentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Appointments.class);
                    startActivity(intent);
                }
            });

            LinearLayout paymentsLayout = (LinearLayout) findViewById(R.id.textViewPayments);
            paymentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MakePayment.class);
                    startActivity(intent);
                }
            });

            LinearLayout secureDocumentsLayout = (LinearLayout) findViewById(R.id.secure_documents_cell);
            secureDocumentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SecureDocuments.class);
                    startActivity(intent);
                }
            });

            int iconSize = Math.round(getResources().getDimension(R.dimen.smaller_icon_size));
            // The toggle arrow is tinted with a fixed off-white color instead of the subscriber
            // color, at the smaller icon size.
            CommonHelpers.loadSVGImage((ImageView) findViewById(R.id.imageViewUpArrow), "ToggleArrow.svg", iconSize, iconSize, getResources().getColor(R.color.SROffWhite));

            this.mDetector = new GestureDetectorCompat(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2,
                                               float velocityX, float velocityY) {

                            // Looked up on each fling; when the panel view is absent the fling is
                            // ignored.
                            LinearLayout practiceInformationDetail = (LinearLayout) findViewById(R.id.practice_information_detail);
                            if (practiceInformationDetail != null) {
                                ViewConfiguration vc = ViewConfiguration
                                        .get(mSelfPointer.getApplicationContext());
                                // Vertical swipes must pass the paging touch slop and the minimum
                                // fling speed; horizontal drift beyond the plain touch slop
                                // cancels the gesture.
                                int swipeMinDistance = vc.getScaledPagingTouchSlop();
                                int swipeThresholdVelocity = vc
                                        .getScaledMinimumFlingVelocity();
                                int horizontalMinDistance = vc.getScaledTouchSlop();
                                try {
                                    // An empty branch: a fling that drifts sideways beyond the
                                    // slop does nothing, even if its vertical part is large.
                                    if (Math.abs(e1.getX() - e2.getX()) > horizontalMinDistance) {

                                    } else if (e1.getY() - e2.getY() > swipeMinDistance
                                            && Math.abs(velocityY) > swipeThresholdVelocity) {
                                        //drag up
                                        if (practiceInformationDetail
                                                .getVisibility() == View.VISIBLE) {
                                            // Upward flings only collapse; for example, a start Y
                                            // of 500 and end Y of 300 is 200 px up, which
                                            // collapses an expanded panel and does nothing to a
                                            // collapsed one.
                                            slide();
                                        }

                                    } else if (e2.getY() - e1.getY() > swipeMinDistance
                                            && Math.abs(velocityY) > swipeThresholdVelocity) {
                                        // drag down
                                        if (practiceInformationDetail
                                                .getVisibility() != View.VISIBLE) {
                                            // Downward flings only expand, so a downward fling on
                                            // an already open panel is ignored.
                                            slide();
                                        }
                                    }
                                } catch (Exception e) {
                                    // nothing
                                }
                            }
                            // Returns false, so the fling is not reported as handled.
                            return false;
                        }
                    });
            initWithCurrentSubscriber();
        }

    }

    @Override
    protected String actionBarTitle() {

        // No current subscriber, or a null or empty practice name, falls back to "Home".
        Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();
        String practiceName = (subscriber != null) ? subscriber.getPracticeName() : null;
        if ((practiceName == null) || (practiceName.length() == 0)) {
            practiceName = "Home";
        }
        return practiceName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the logout and preferences entries that onOptionsItemSelected handles.
        inflater.inflate(R.menu.subscriber_home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the full subscriber fill again; click handlers from onCreate stay in place and read
        // the subscriber when clicked.
        initWithCurrentSubscriber();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items and false for any other id, so those go on to
        // other handlers.
        boolean returnBool = true;
        switch (item.getItemId()) {
            case R.id.logout:
                // The true argument is passed straight to CommonHelpers.logout.
                CommonHelpers.logout(this, true);
                break;
            case R.id.preferences:

                //Send user to preferences
                Intent intent = new Intent(this, Account.class);
                int subscriberIdx = UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx();
                // The index is sent as a String; subscriber 42 is sent as "42" under the
                // practiceHome key.
                intent.putExtra(practiceHome, String.valueOf(subscriberIdx));
                startActivity(intent);
                break;
            default:
                returnBool = false;
        }
        return returnBool;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 100 is handled here; on grant, the practice is saved as a contact.
        if (requestCode == ProviderCommonDisplay.PERMISSION_REQUEST_WRITE_CONTACTS) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Returns without a toast when no subscriber is current.
                Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();
                if (subscriber == null) {
                    return;
                }
                // The contact is built from the subscriber's recommended location only.
                Location location = subscriber.getLocationWithIdx(subscriber.getRecommendedLocation());

                // Each field falls back to an empty string when null, so addContact never receives
                // a null value.
                String defaultPracticeName = "";
                if (subscriber.getPracticeName() != null) {
                    defaultPracticeName = subscriber.getPracticeName();
                }

                String defaultPhone = "";
                if (location.getLocPhoneNumber() != null) {
                    defaultPhone = location.getLocPhoneNumber();
                }

                String defaultDisplayAddress = "";
                if (location.getLocAddress1() != null) {
                    defaultDisplayAddress = location.getLocAddress1();
                }

                if (location.getLocAddress2() != null) {
                    // The second address line is added after a newline: "12 Main St" and "Suite 3"
                    // give "12 Main St\nSuite 3". When the first line is null, the result starts
                    // with the newline.
                    defaultDisplayAddress += "\n" + location.getLocAddress2();
                }

                String defaultCity = "";
                if (location.getLocCity() != null) {
                    defaultCity = location.getLocCity();
                }

                String defaultState = "";
                if (location.getLocState() != null) {
                    defaultState = location.getLocState();
                }

                String defaultZip = "";
                if (location.getLocZip() != null) {
                    defaultZip = location.getLocZip();
                }

                // Add the practice as a contact
                boolean contactAddSuccess = ProviderCommonDisplay.addContact(getContentResolver(),
                        defaultPracticeName, defaultPhone, defaultDisplayAddress,
                        defaultCity, defaultState, defaultZip);
                // Success shows the practice name before the contact_added text; failure shows
                // only the generic error string.
                if (contactAddSuccess) {
                    String addedMessage = this.getResources().getString(R.string.contact_added);
                    Toast.makeText(this, subscriber.getPracticeName() + " " + addedMessage,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,
                            this.getResources().getString(R.string.contact_add_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the profile URL by adding the subscriber's Facebook ID to the site base, then opens
     * it with an ACTION_VIEW intent.
     */
    public void onClickFacebook(View view) {
        Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();
        String url = "https://facebook.com/" + subscriber.getFacebookID();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Builds the profile URL by adding the Twitter handle to the mobile site base, then opens it
     * the same way as onClickFacebook.
     */
    public void onClickTwitter(View view) {
        Subscriber subscriber = UserInformation.userInfo().getCurrentSubscriber();
        String url = "https://m.twitter.com/" + subscriber.getTwitterHandle();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a current subscriber, as onCreate allows, there are no badges to look up.
        if (UserInformation.userInfo().getCurrentSubscriber() == null) {
            return;
        }
        // The three badge layouts are looked up again on each resume and stored in fields, because
        // their callbacks read those fields. Each lookup runs only when its layout is found.
        secureMessagesNotificationLayout = (FrameLayout) findViewById(R.id.secure_messages_home_notification);
        if (secureMessagesNotificationLayout != null) {
            showSecureMessageNotification();
        }

        appointmentsNotificationLayout = (FrameLayout) findViewById(R.id.appointments_home_notification);
        if (appointmentsNotificationLayout != null) {
            showAppointmentsNotification();
        }

        paymentNotificationLayout = (FrameLayout) findViewById(R.id.payments_home_notification);
        if (paymentNotificationLayout != null) {
            showPaymentNotification();
        }
    }

    @Override
    /**
     * Dispatch onTouchEvent to the gesture detector
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // With no detector, the method returns false without calling super.
        if (this.mDetector == null) {
            return false;
        }
        this.mDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Shows how many appointments can still be confirmed. Like the other badges, it hides first,
     * then fetches the data off the main thread and fades the badge to match the result.
     */
    public void showAppointmentsNotification() {
        appointmentsNotificationLayout.setVisibility(View.INVISIBLE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // getAppointments takes the API user index first and the subscriber index second,
                // unlike getPayments and getMessageThreads.
                int userID = UserInformation.userInfo().getApiUser().getApiUserIdx();
                int subID = UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx();

                PatientReachAPI.getInstance().getAppointments(userID, subID, new Callback<List<Appointment>>() {
                    @Override
                    public void success(List<Appointment> appointmentList, Response response) {
                        int apptCount = 0;
                        // Counts only appointments that can be confirmed and are not yet
                        // confirmed; one of each kind plus one that cannot be confirmed gives "1".
                        // An empty list gives 0 and takes the fade-out branch.
                        for (int i = 0; i < appointmentList.size(); ++i) {
                            Appointment appt = appointmentList.get(i);
                            if (appt.canBeConfirmed() && !appt.isConfirmed()) {
                                ++apptCount;
                            }
                        }
                        if (apptCount > 0) {
                            appointmentsNotificationLayout.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
                            TextView messagesCount = (TextView) findViewById(R.id.practice_home_appointments_notification_count);
                            messagesCount.setText("" + apptCount);
                            Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadein);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    appointmentsNotificationLayout.setVisibility(View.VISIBLE);
                                    appointmentsNotificationLayout.setAlpha(1.0f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            appointmentsNotificationLayout.startAnimation(animation);
                        } else {
                            if (appointmentsNotificationLayout.getVisibility() != View.INVISIBLE) {
                                Animation animation = AnimationUtils.loadAnimation(mSelfPointer, R.anim.fadeout);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        appointmentsNotificationLayout.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                appointmentsNotificationLayout.startAnimation(animation);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        if (error.getLocalizedMessage() != null) {
                            flurryParams.put("error", error.getLocalizedMessage());
                        }
                        // Tagged "showAppointmentNotification", so reports use this tag, not the
                        // method name showAppointmentsNotification.
                        flurryParams.put("retrofitError", "showAppointmentNotification");
                        FlurryAgent.logEvent(CommonHelpers.kFlurryLogError, flurryParams);
                    }
                });
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
