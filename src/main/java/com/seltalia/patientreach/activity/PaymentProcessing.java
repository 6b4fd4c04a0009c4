/*
 * Charges a card passed in by the launching Intent and shows the outcome on a single status
 * screen. onCreate reads the card, the amount in cents, the name and an email flag, then starts
 * one of two AsyncTasks according to the current subscriber's preferred payment method string.
 * CardConnectTask fetches a card token over HTTP in the background, then submits the tokenized
 * payment through PatientReachAPI and reports through showSuccess, showError or
 * handleNetworkFailure. PlugAndPayTask posts the full card details as a form, parses the reply
 * into a PlugAndPayPayment, records it through PatientReachAPI and writes the status text itself.
 * Tapping the layout returns to PracticeHome.
 */
package com.seltalia.patientreach.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.api.PatientReachAPI;
import com.seltalia.patientreach.model.CardConnectPayment;
import com.seltalia.patientreach.model.PaymentPayload;
import com.seltalia.patientreach.model.PaymentResult;
import com.seltalia.patientreach.model.PlugAndPayPayment;
import com.seltalia.patientreach.model.Subscriber;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.card.payment.CreditCard;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;

public class PaymentProcessing extends BaseActivity {

    TextView textProcessingStatus;
    TextView tapToReturnText;
    ProgressBar progressBar;
    /**
     * Set in onCreate from the "centsToCharge" extra, defaulting to 0, and read by both tasks when
     * building the success text; for example 12345 is shown as "$123.45".
     */
    private int amountToChargeInCents;
    /**
     * Holds the record PlugAndPayTask built. It is assigned in onPostExecute before the record
     * call so that the Retrofit callbacks read the same object.
     */
    private PlugAndPayPayment payment;
    /**
     * Written on the background thread in PlugAndPayTask only for the badcard, fraud and problem
     * statuses, and read in onPostExecute; while null the generic payment_failure text is shown.
     */
    String singularFailureMessage;
    /**
     * Read from the "sendEmail" extra, defaulting to true. Only the PlugAndPayTask payload carries
     * it; the CardConnectTask payload is always built with false.
     */
    boolean sendEmail;


    /**
     * Two steps: doInBackground returns the token, or "" when none was obtained, and sets the
     * fields below. onPostExecute checks networkError first, then paymentFailureMessage, and only
     * when both are clear submits the tokenized payment.
     */
    private class CardConnectTask extends AsyncTask<PaymentPayload, Void, String> {

        /**
         * A transport failure wins over a parse failure because onPostExecute tests networkError
         * first; statusCode stays 0 when no response arrived at all.
         */
        private boolean networkError = false;
        private int statusCode = 0;
        private String paymentFailureMessage = null;
        private PaymentPayload payload;

        @Override
        protected String doInBackground(PaymentPayload... payloads) {

            // Kept in a field because onPostExecute and the Retrofit callbacks need the amount,
            // CVV, name, postal code and expiry after the background step ends.
            payload = payloads[0];

            OkHttpClient okClient = new OkHttpClient();
            // A reply slower than 20 seconds makes execute throw, and the catch below turns that
            // into networkError.
            okClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);

            // Uri.withAppendedPath appends the segment without escaping it, so the "?" in the text
            // below begins the query string of the final URL.
            Uri endpointUri = Uri.parse(UserInformation.userInfo().getCardConnectUrl());

            // Append query parameter data string
            endpointUri = Uri.withAppendedPath(endpointUri, String.format("cardsecure/cs?action=CE&data=%s", payload.getCardNumber()));

            Request tokenRequest = new Request.Builder()
                    .url(endpointUri.toString())
                    .header("Accept", "text/html")
                    .build();

            Response response;

            // Starts empty so every failure path returns "" rather than null.
            String cardToken = "";

            try {
                response = okClient.newCall(tokenRequest).execute();

                statusCode = response.code();

                // Any code other than the HTTP_OK resource value, redirects included, counts as a
                // network error and the body is not read.
                if (statusCode != getResources().getInteger(R.integer.HTTP_OK)) {
                    networkError = true;
                } else {
                    String responseString = response.body().string();
                    Map<String, String> response_map = new HashMap<String, String>();

                    // parse result into components; response tokens are & separated,
                    // and are in key = value form.

                    String[] keyValues = responseString.split("&");
                    // Example: "a=1&data=XYZ" yields {a=1, data=XYZ}. A piece such as "x=y=z"
                    // splits into three parts and "data=" into one (String.split drops trailing
                    // empty strings), and either sets the failure message even when a valid data
                    // pair is also present.
                    for (String keyvalue: keyValues) {
                        String[] split = keyvalue.split("=");
                        if (split.length == 2) {
                            response_map.put(split[0], split[1]);
                        } else {
                            // we could not parse this response.
                            paymentFailureMessage = getResources().getString(R.string.payment_server_error);
                        }
                    }

                    // If we parsed message:
                    if (response_map.containsKey("data")) {
                        cardToken = response_map.get("data");
                        if (cardToken.length() == 0) {
                            // we did not receive a true token.
                            paymentFailureMessage = getResources().getString(R.string.payment_server_error);
                        }
                    } else {
                        paymentFailureMessage = getResources().getString(R.string.payment_server_error);
                    }
                }
            } catch (Exception e) {
                networkError = true;
            }


            return cardToken;
        }

        @Override
        protected void onPostExecute(String tokenizedAccount) {

            // Each branch logs the tokenizing error to Flurry; a null amount is logged as "0".
            if (networkError) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("username", UserInformation.userInfo().getApiUser().getUserName());
                if (payload.getCardAmount() != null) {
                    flurryParams.put("amount", payload.getCardAmount());
                } else {
                    flurryParams.put("amount", "0");
                }
                flurryParams.put("status_code", String.format("%d", statusCode));
                FlurryAgent.logEvent(CommonHelpers.kFlurryPaymentTokenizingError, flurryParams);

                // Passes no RetrofitError because this failure comes from the OkHttp token call.
                handleNetworkFailure(statusCode, null);
            } else if (paymentFailureMessage != null) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("username", UserInformation.userInfo().getApiUser().getUserName());
                if (payload.getCardAmount() != null) {
                    flurryParams.put("amount", payload.getCardAmount());
                } else {
                    flurryParams.put("amount", "0");
                }
                FlurryAgent.logEvent(CommonHelpers.kFlurryPaymentTokenizingError, flurryParams);

                showError(paymentFailureMessage);
            } else {
                // We received a token, pass it to PatientReach for further processing.
                CardConnectPayment payment = new CardConnectPayment();
                payment.setAccount(tokenizedAccount);
                payment.setCvv2(payload.getCardCVV());
                payment.setName(payload.getCardName());
                payment.setPostal(payload.getPostalCode());
                payment.setExpiry(payload.getCardConnectCardExpiration());
                // The server receives the amount in cents, while the analytics below log the
                // payload's string amount.
                payment.setAmount(payload.getCardAmountInCents());

                PatientReachAPI.getInstance().submitCardConnectPayment(
                        UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(),
                        UserInformation.userInfo().getApiUser().getApiUserIdx(),
                        payment,
                        new Callback<PaymentResult>() {
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Stays 0 when the error carries no HTTP response, so handleNetworkFailure
                        // falls to the reachability check or the generic server error.
                        int statusCode = 0;

                        if (retrofitError.getResponse() != null) {
                            statusCode = retrofitError.getResponse().getStatus();
                        }

                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("username", UserInformation.userInfo().getApiUser().getUserName());
                        if (payload.getCardAmount() != null) {
                            flurryParams.put("amount", payload.getCardAmount());
                        } else {
                            flurryParams.put("amount", "0");
                        }
                        flurryParams.put("status_code", String.format("%d", statusCode));
                        flurryParams.put("error", retrofitError.getLocalizedMessage());
                        FlurryAgent.logEvent(CommonHelpers.kFlurryPaymentSubmissionError, flurryParams);

                        handleNetworkFailure(statusCode, retrofitError);
                    }

                    @Override
                    public void success(PaymentResult paymentResult, retrofit.client.Response response) {
                        // Compares the returned status with the raw value of SUCCESS; any other
                        // value is logged with its result name and shown as a generic server
                        // error.
                        if (paymentResult.getStatus() == PaymentResult.PaymentResultType.SUCCESS.getRaw()) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("username", UserInformation.userInfo().getApiUser().getUserName());
                            if (payload.getCardAmount() != null) {
                                flurryParams.put("amount", payload.getCardAmount());
                            } else {
                                flurryParams.put("amount", "0");
                            }
                            FlurryAgent.logEvent(CommonHelpers.kFlurryPracticePaymentEvent, flurryParams);

                            // %1$ selects the first argument and the comma adds grouping: 150000
                            // cents gives "$1,500.00".
                            String successAmount = String.format("$%1$,.2f", amountToChargeInCents / 100.0);
                            String messageFormat = getResources().getString(R.string.payment_success);
                            // The payment_success format takes two arguments in order: the
                            // formatted amount, then the practice name.
                            String successMessage = String.format(messageFormat, successAmount, UserInformation.userInfo().getCurrentSubscriber().getPracticeName());

                            showSuccess(successMessage);
                        } else {
                            // Logged under the same event name as a success and told apart only by
                            // the "result" key.
                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("username", UserInformation.userInfo().getApiUser().getUserName());
                            if (payload.getCardAmount() != null) {
                                flurryParams.put("amount", payload.getCardAmount());
                            } else {
                                flurryParams.put("amount", "0");
                            }
                            flurryParams.put("result", paymentResult.getResultName());
                            FlurryAgent.logEvent(CommonHelpers.kFlurryPracticePaymentEvent, flurryParams);

                            showError(getResources().getString(R.string.payment_server_error));
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike CardConnectTask, this task builds a full PlugAndPayPayment in the background whatever
     * the outcome, and onPostExecute always forwards it to PatientReachAPI before showing the
     * status.
     */
    private class PlugAndPayTask extends AsyncTask<PaymentPayload, Void, PlugAndPayPayment> {
        /**
         * Set when the HTTP code is not OK or the call throws; onPostExecute then picks a
         * transport message instead of a decline message.
         */
        private boolean singularSubmissionFailed = false;
        private int singularStatusCode = 0;

        /**
         * Returns the first non-loopback address found, upper-cased and with any "%scope" suffix
         * cut, e.g. "fe80::1a2b%wlan0" becomes "FE80::1A2B". It returns "" when no such address
         * exists or any step throws, including Collections.list on a null interface enumeration.
         */
        private String getIPAddress() {
            String ipAddress = "";

            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface i : interfaces) {
                    List<InetAddress> adressList = Collections.list(i.getInetAddresses());
                    for (InetAddress a: adressList) {
                        if (!a.isLoopbackAddress()) {
                            ipAddress = a.getHostAddress().toUpperCase();
                            // strip the scope id suffix, if any
                            int delim = ipAddress.indexOf('%');
                            if (delim < 0) {
                                return ipAddress;
                            } else {
                                return ipAddress.substring(0, delim);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                return ipAddress;
            }

            return ipAddress;
        }

        @Override
        protected PlugAndPayPayment doInBackground(PaymentPayload... payloads) {
            final PaymentPayload payload = payloads[0];

            OkHttpClient singularClient = new OkHttpClient();
            singularClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);


            PlugAndPayPayment result = new PlugAndPayPayment();
            // The record is filled before the request so that even a failed attempt carries the
            // date, the redacted number and the amount.
            result.setAuthorizedDate(DateTime.now());
            result.setCardNumber(payload.getRedactedCardNumber());
            // Stored in dollars as a double: 2550 cents becomes 25.5.
            result.setAuthorized(payload.getCardAmountInCents() / 100.0);


            // The string amount is sent both as card-amount and as cost1 of a single line item.
            // orderID is the current time in whole seconds, so two attempts within the same second
            // share it.
            FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("publisher-name", payload.getPublisherName())
                .add("publisher-password", payload.getPublisherPassword())
                .add("publisher-email", payload.getPublisherEmail())
                .add("card-amount", payload.getCardAmount())
                .add("card-name", payload.getCardName())
                .add("card-number", payload.getCardNumber()) // this is full card number, not redacted
                .add("card-exp", payload.getPlugAndPayCardExpiration())
                .add("email", payload.getEmail())
                .add("ipadress", getIPAddress())
                .add("card-cvv", payload.getCardCVV())
                .add("item1", "1")
                .add("cost1", payload.getCardAmount())
                .add("quantity1", "1")
                .add("description1", "Payment authorized via PatientReach Mobile")
                .add("orderID", String.valueOf(System.currentTimeMillis() / 1000L))
                .add("card-zip", payload.getPostalCode())
                .add("customname1", "This payment originated from")
                .add("customvalue1", "PatientReach Mobile")
                .add("customname2", "Paid to: ")
                .add("customvalue2", payload.getPracticeName());

            // The opt-out field is only added when email is not wanted; otherwise it is left out
            // entirely.
            if (!payload.isSendEmail()) {
                builder = builder.add("dontsndmail","yes");
            }
            RequestBody singularMessage = builder.build();

            Log.i("PAYMENT_PROCESSING", singularMessage.toString());
            Request singularRequest = new Request.Builder()
                    .url("https://www.singularbillpay.com/payment/pnpremote.cgi")
                    .header("Accept", "application/text")
                    .post(singularMessage)
                    .build();
            try {
                Response singularResponse = singularClient.newCall(singularRequest).execute();

                singularStatusCode = singularResponse.code();
                // Check for success.
                if (singularStatusCode != getResources().getInteger(R.integer.HTTP_OK)) {
                    // The HTTP code goes into the comment so the recorded payment explains the
                    // error.
                    result.setComment(String.format("Attempted payment failed: HTTP status %d", singularStatusCode));
                    result.setStatus(PlugAndPayPayment.PaymentResultType.ERROR);
                    singularSubmissionFailed = true;
                } else {
                    String raw_urlencoded = singularResponse.body().string();

                    // The whole decoded body is kept as the raw result, but the map is built from
                    // the undecoded body and each part is decoded after splitting, so an encoded
                    // "&" or "=" inside a value cannot break the pairs.
                    String responseString = URLDecoder.decode(raw_urlencoded);

                    // Split the reply string by &, produce a dictionary.
                    String[] keyValues = raw_urlencoded.split("&");
                    Map<String, String> response_map = new HashMap<String, String>();

                    for (String keyValue : keyValues) {
                        String[] split = keyValue.split("=");

                        // Pieces without exactly two parts are dropped silently here, unlike the
                        // token parsing above.
                        if (split.length == 2) {
                            response_map.put(URLDecoder.decode(split[0]), URLDecoder.decode(split[1]));
                        }
                    }

                    // The literal key includes the "#"; a missing key leaves the comment null.
                    result.setComment(response_map.get("description#"));
                    result.setSingularResult(responseString);

                    String finalStatus = response_map.get("FinalStatus");

                    // "success" maps to SUCCESS, any other non-empty status to FAILURE, and a
                    // missing or empty status to ERROR.
                    if (finalStatus != null && finalStatus.equals("success")) {
                        result.setStatus(PlugAndPayPayment.PaymentResultType.SUCCESS);
                    } else if (finalStatus != null && finalStatus.length() > 0) {
                        result.setStatus(PlugAndPayPayment.PaymentResultType.FAILURE);

                        // Only these three statuses set a user-facing message, from MErrMsg when
                        // present; other failure statuses leave singularFailureMessage as it was.
                        if (finalStatus.equals("badcard") || finalStatus.equals("fraud") || finalStatus.equals("problem")) {
                            // We want to display to the user that the payment did not succeed.
                            singularFailureMessage = response_map.get("MErrMsg");
                            if (singularFailureMessage == null) {
                               singularFailureMessage = getResources().getString(R.string.payment_failure);
                            }
                        }

                    } else {
                        result.setStatus(PlugAndPayPayment.PaymentResultType.ERROR);
                    }
                }

            } catch (Exception e) {
                // The status code reads 0 here when the exception came before any response, such
                // as a timeout.
                result.setComment(String.format("Attempted payment failed: HTTP status %d, error %s", singularStatusCode, e.getMessage()));
                result.setStatus(PlugAndPayPayment.PaymentResultType.ERROR);
                singularSubmissionFailed = true;
            }


            return result;
        }

        @Override
        protected void onPostExecute(PlugAndPayPayment finalResult) {
            // Runs first so the spinner is hidden whatever the outcome.
            progressBar.setVisibility(View.GONE);

            // Update the PatientReach API with the resulting payment.
            // We should do this asynchronously.
            payment = finalResult;

            // Every result, errors included, is sent for recording. The callbacks only log
            // analytics and never change the screen, so the status text below does not wait for
            // this call.
            PatientReachAPI.getInstance().submitPlugAndPayPayment(UserInformation.userInfo().getCurrentSubscriber().getSubscriberIdx(),
                UserInformation.userInfo().getApiUser().getApiUserIdx(), payment, new Callback<Void>() {
                    @Override
                    public void success(Void result, retrofit.client.Response response) {
                        // record the successful payment in Analytics
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        // Keys are added only when present: amount is left out when it equals zero
                        // per FLOAT_EQ_ZERO, and "status" appears only for SUCCESS.
                        if (payment.getAuthorizedDate() != null)
                            flurryParams.put("authDate", payment.getAuthorizedDate().toString());

                        if (payment.getComment() != null)
                            flurryParams.put("comment", payment.getComment());
                        if (payment.getCardNumber() != null)
                            flurryParams.put("redactedCardNum", payment.getCardNumber());
                        if (!CommonHelpers.FLOAT_EQ_ZERO(payment.getAuthorized()))
                            flurryParams.put("amount", "" + payment.getAuthorized());
                        if (payment.getStatus() == PlugAndPayPayment.PaymentResultType.SUCCESS)
                            flurryParams.put("status", "success");

                        FlurryAgent.logEvent(CommonHelpers.kFlurryPracticePaymentEvent, flurryParams);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // record the failed transfer in Analytics
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        if (payment.getAuthorizedDate() != null)
                            flurryParams.put("authDate", payment.getAuthorizedDate().toString());
                        if (payment.getComment() != null)
                            flurryParams.put("comment", payment.getComment());
                        if (payment.getCardNumber() != null)
                            flurryParams.put("redactedCardNum", payment.getCardNumber());

                        if (!CommonHelpers.FLOAT_EQ_ZERO(payment.getAuthorized()))
                            flurryParams.put("amount", "" + payment.getAuthorized());

                        // The error text is added only when both the error and its message exist.
                        if (error != null && error.getLocalizedMessage() != null) {
                           flurryParams.put("error", error.getLocalizedMessage());
                        }

                        FlurryAgent.logEvent(CommonHelpers.kFlurryPracticePaymentRecordingFailure, flurryParams);
                    }
            });

            // Transport failure is checked before the payment status, with the same message choice
            // as handleNetworkFailure but written here directly.
            if (singularSubmissionFailed) {
                String errorMessage;
                if (!PatientReachAPI.getInstance().isReachable(getApplicationContext())) {
                    errorMessage = getString(R.string.server_not_found);
                } else if (singularStatusCode == getResources().getInteger(R.integer.HTTP_NOT_FOUND)) {
                    errorMessage = getResources().getString(R.string.payment_server_unavailable);
                } else {
                    errorMessage = getResources().getString(R.string.payment_server_error);
                }

                textProcessingStatus.setText("Payment declined: " + errorMessage);
            } else if (finalResult.getStatus() != PlugAndPayPayment.PaymentResultType.SUCCESS) {
                // Falls back to payment_failure when the gateway declined without one of the three
                // statuses that set a message.
                textProcessingStatus.setText("Payment declined: " + (singularFailureMessage != null ? singularFailureMessage : getString(R.string.payment_failure)));
            } else {
                // display success message.
                String successAmount = String.format("$%1$,.2f", amountToChargeInCents / 100.0);
                String messageFormat = getResources().getString(R.string.payment_success);
                String successMessage = String.format(messageFormat, successAmount, UserInformation.userInfo().getCurrentSubscriber().getPracticeName());
                textProcessingStatus.setText(successMessage);
            }
            // Reached in all three branches, so the return hint always appears once processing
            // ends.
            tapToReturnText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reachability is checked first, so even a 404 shows server_not_found when PatientReachAPI
     * reports the server unreachable; only a reachable server lets the status code choose between
     * unavailable and generic error.
     */
    private void handleNetworkFailure(int statusCode, RetrofitError retrofitError) {
        String errorMessage;
        if (!PatientReachAPI.getInstance().isReachable(getApplicationContext())) {
            errorMessage = getString(R.string.server_not_found);
        } else if (statusCode == getResources().getInteger(R.integer.HTTP_NOT_FOUND)) {
            errorMessage = getResources().getString(R.string.payment_server_unavailable);
        } else {
            errorMessage = getResources().getString(R.string.payment_server_error);
        }

        showError(errorMessage);
    }

    /**
     * Every failure path of CardConnectTask ends here, with the "Payment declined: " prefix on the
     * message.
     */
    private void showError(String errorMessage) {
        progressBar.setVisibility(View.GONE);
        textProcessingStatus.setText("Payment declined: " + errorMessage);
        tapToReturnText.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showError, the message is shown without any prefix.
     */
    private void showSuccess(String message) {
        progressBar.setVisibility(View.GONE);

        textProcessingStatus.setText(message);
        tapToReturnText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get intent information for passed credit card info, amount, email, etc.

        setContentView(R.layout.payment_processing);

        textProcessingStatus = (TextView)findViewById(R.id.processing_status);

        tapToReturnText = (TextView)findViewById(R.id.tap_to_return_text);
        // INVISIBLE rather than GONE keeps the hint's space in the layout until a result arrives.
        tapToReturnText.setVisibility(View.INVISIBLE);

        textProcessingStatus.setText(getResources().getString(R.string.payment_processing));

        FrameLayout layout = (FrameLayout)findViewById(R.id.payment_processing);
        // Color.parseColor throws IllegalArgumentException when the subscriber's theme color
        // string cannot be parsed.
        layout.setBackgroundColor(Color.parseColor(UserInformation.userInfo().getCurrentSubscriber().getThemeColor()));

        // Retrieve CreditCard object passed in the intent
        final Intent intent = getIntent();

        // Should we send email to the patient detailing payment?
        sendEmail = intent.getBooleanExtra("sendEmail", true);
        // Retrieve the card, the amount and the card holder's name from the incoming intent
        CreditCard cardToCharge = intent.getParcelableExtra("creditCard");
        // A missing extra means 0 cents, which is then sent as the charge amount.
        amountToChargeInCents = intent.getIntExtra("centsToCharge", 0);
        String cardName = intent.getStringExtra("name");

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        ImageView imageView = (ImageView)findViewById(R.id.practice_image);
        UserInformation.userInfo().fillSubscriberImage(this, imageView);

        final Context context = this;

        // The listener is active from the start, so a tap during processing already leaves the
        // screen; FLAG_ACTIVITY_CLEAR_TOP returns to an existing PracticeHome instead of stacking
        // a new one.
        findViewById(R.id.payment_processing).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, PracticeHome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        // Plug and Pay and CardConnect payments differ only in the AsyncTask used.

        Subscriber currentSubscriber = UserInformation.userInfo().getCurrentSubscriber();
        // Exact string match: any other preference starts neither task, leaving the processing
        // text and spinner on screen.
        if (currentSubscriber.preferredPaymentMethod().equals("Plug and Pay")) {
            new PlugAndPayTask().execute(new PaymentPayload(cardToCharge, UserInformation.userInfo().getCurrentSubscriber(), amountToChargeInCents, cardName, sendEmail));
        } else if (currentSubscriber.preferredPaymentMethod().equals("CardConnect")) {
            // This payload always passes false for the email flag, whatever the sendEmail extra
            // held.
            new CardConnectTask().execute(new PaymentPayload(cardToCharge, UserInformation.userInfo().getCurrentSubscriber(), amountToChargeInCents, cardName, false));
        }
    }
}
