/*
 * Declares the app's REST backend as a Retrofit interface, where each method maps one HTTP verb
 * and URL template. @Path arguments fill the template's braces, @Query adds a query parameter, and
 * @Body objects are serialized as the request body. Several endpoints come in pairs: the version
 * that returns a value runs synchronously and blocks its caller, while the version taking a
 * Callback returns at once and later passes the result or error to that callback. Most resources
 * are keyed by integer user and subscriber ids, but user lookup and availability take a username
 * string.
 */
package com.seltalia.patientreach.api;

import com.seltalia.patientreach.model.APIUser;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.AppointmentRequest;
import com.seltalia.patientreach.model.CardConnectPayment;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.InsuranceCard;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.Password;
import com.seltalia.patientreach.model.PaymentResult;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.PlugAndPayPayment;
import com.seltalia.patientreach.model.SearchResultContainer;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.SecureMessageThread;
import com.seltalia.patientreach.model.Summary;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface PlatformService {

    /**
     * The subscriber index goes in the query string as subscriberIdx, while the user id is part of
     * the path.
     */
    @GET("/rest/users/{userid}/appointments")
    public void getAppointments(@Path("userid") int userID, @Query("subscriberIdx") int subscriberIdx, Callback<List<Appointment>> cb);

    /**
     * The fixed header marks the serialized Password body as JSON, and the path carries no user
     * id.
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/users/settings/password")
    public void changePassword(@Body Password password, Callback<Void> cb);

    /**
     * Uses the same body type and header as changePassword but posts to the /key sub-path.
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/users/settings/password/key")
    public void changePasswordFromKey(@Body Password password, Callback<Void> cb);

    @Headers("Content-Type: application/json")
    @POST("/rest/users")
    public void createUser(@Body APIUser user, Callback<Void> cb);

    /**
     * Unlike the /users routes, this path nests the user id under a subscriber id, and both ids
     * are required.
     */
    @GET("/rest/subscribers/{subscriberid}/payments/{userid}")
    public void getPayments(@Path("subscriberid") int subscriberIdx, @Path("userid") int userid, Callback<PaymentSummary> cb);

    @Headers("Content-Type: application/json")
    @POST("/rest/subscribers/{subscriberid}/online_payments/{userid}")
    public void submitPlugAndPayPayment(@Path("subscriberid") int subscriberIdx, @Path("userid") int userid, @Body PlugAndPayPayment payment, Callback<Void> cb);

    /**
     * The card variant returns a PaymentResult through its callback, while the other payment
     * submission's callback carries Void.
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/subscribers/{subscriberid}/online_payments/cc/{userid}")
    public void submitCardConnectPayment(@Path("subscriberid") int subscriberIdx, @Path("userid") int userid, @Body CardConnectPayment payment, Callback<PaymentResult> callback);

    /**
     * Synchronous overload: it blocks the calling thread until the response is parsed, and
     * Retrofit reports failure by throwing a RetrofitError.
     */
    @GET("/rest/users/{username}")
    public APIUser getUser(@Path("username") String username);

    /**
     * Asynchronous overload of the same GET, which delivers the parsed APIUser or the failure to
     * cb.
     */
    @GET("/rest/users/{username}")
    public void getUser(@Path("username") String username, Callback<APIUser> cb);

    @GET("/rest/users/{userid}/summary")
    public Summary getSummary(@Path("userid") int userID);

    @GET("/rest/users/{userid}/summary")
    public void getSummary(@Path("userid") int userID, Callback<Summary> cb);

    /**
     * All of the user's threads under one subscriber arrive as a single Conversation object, not a
     * list.
     */
    @GET("/rest/subscribers/{subscriberid}/secureMsgs/messagethreads/{userid}")
    public void getMessageThreads(@Path("subscriberid") int subscriberId, @Path("userid") int userId, Callback<Conversation> cb);

    /**
     * Blocking variant that posts a message into the existing thread named by threadId and returns
     * the SecureMessage parsed from the response.
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/subscribers/{subscriberid}/secureMsgs/messagethreads/{userid}/thread/{threadid}")
    public SecureMessage createMessage(@Path("subscriberid") int subscriberId, @Path("userid") int userId, @Path("threadid") int threadId, @Body SecureMessage msg);

    @Headers("Content-Type: application/json")
    @POST("/rest/subscribers/{subscriberid}/secureMsgs/messagethreads/{userid}/thread/{threadid}")
    public void createMessage(@Path("subscriberid") int subscriberId, @Path("userid") int userId, @Path("threadid") int threadId, @Body SecureMessage msg, Callback<SecureMessage> callback);

    /**
     * This is the createMessage path without the thread segment, and posting here yields a new
     * SecureMessageThread instead of a message.
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/subscribers/{subscriberid}/secureMsgs/messagethreads/{userid}")
    public void createMessageThread(@Path("subscriberid") int subscriberId, @Path("userid") int userId, @Body SecureMessage msg, Callback<SecureMessageThread> callback);

    /**
     * This PUT targets the same thread URL that createMessage posts to, and the thread is chosen
     * only by the path. The BlankBody argument supplies the request body.
     */
    @PUT("/rest/subscribers/{subscriberid}/secureMsgs/messagethreads/{userid}/thread/{threadid}")
    public void markThreadAsRead(@Path("subscriberid") int subscriberId, @Path("userid") int userId, @Path("threadid") int threadId, @Body BlankBody body, Callback<Void> cb);

    /*
    For requesting an appointment
     */

    @Headers("Content-Type: application/json")
    @POST("/rest/users/{userid}/appointments")
    public void requestAppointment(@Path("userid") int userID, @Body AppointmentRequest body, Callback<Void> cb);

    /*
    Gets a list of the mobile users associated with this user
     */

    @GET("/rest/users/{userid}/mobileUsers")
    public List<MobileUser> getMobileUsers(@Path("userid") int userID);

    /**
     * Asynchronous twin of the blocking getMobileUsers.
     */
    @GET("/rest/users/{userid}/mobileUsers")
    public void getMobileUsers(@Path("userid") int userID, Callback<List<MobileUser>> cb);


    /*
    Gets the search results for a particular search type
     */

    @GET("/rest/search/{searchType}")
    public void getSearchResults(@Path("searchType") int searchType, Callback<SearchResultContainer> cb);

    /*
    Checks to see if a username is available
     */

    @GET("/rest/users/available/{username}")
    public Boolean isUserAvailable(@Path("username") String username);

    /**
     * The callback type is Void, so only success or failure and the raw Response reach the caller,
     * unlike the blocking version's Boolean.
     */
    @GET("/rest/users/available/{username}")
    public void isUserAvailable(@Path("username") String username, Callback<Void> cb);

    /*
    Registers the users Google Cloud Messaging Registration ID for push notifications
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/users/{userid}/googleRegistrationId")
    public void registerToken(@Path("userid") int userID, @Body PatientReachAPI.TokenRegistration body, Callback<Void> cb);

    /*
    Allows the user to request a password change key
     */
    @Headers("Content-Type: application/json")
    @POST("/rest/users/settings/key")
    public void requestPasswordChangeKey(@Body PatientReachAPI.PasswordChangeKeyRequest body, Callback<Void> cb);

    /**
     * Confirm the appointment
     */
    @PUT("/rest/users/{userid}/appointments/{appointmentid}/confirm")
    public void confirmAppointment(@Path("userid") int userID,
                                          @Path("appointmentid") int apptId,
                                          @Body BlankBody body,
                                        Callback<Void> cb);

    /**
     * The user id comes after the action segment (link/{userid}), the reverse of the
     * /users/{userid}/... routes.
     */
    @POST("/rest/users/link/{userid}")
    public void manuallyLinkUser(@Path("userid") int userID, @Body PatientReachAPI.LinkRequest body, Callback<Void> cb);

    /**
     * A POST to verify/{userid} asks for a code with an EmptyObject body, while verifyUser PUTs
     * the code request to the same URL.
     */
    @POST("/rest/users/verify/{userid}")
    public void requestVerificationCode(@Path("userid") int userID, @Body PatientReachAPI.EmptyObject body, Callback<Void> cb);

    /**
     * Same URL as requestVerificationCode, told apart only by the PUT verb and the body type.
     */
    @PUT("/rest/users/verify/{userid}")
    public void verifyUser(@Path("userid") int userID, @Body PatientReachAPI.VerificationCodeRequest body, Callback<Void> cb);

    /**
     * Unregisters the users Google Cloud Messaging Registration ID for push notifications
     */

    @Headers("Content-Type: application/json")
    @DELETE("/rest/users/{userid}/googleRegistrationId/{token}")
    public void unregisterToken(@Path("userid") int userID, @Path("token") String token, Callback<Void> cb);

    /**
     * Sends the subscribers string and both images as separate named multipart parts, and the
     * callback receives the InsuranceCard the server returns.
     */
    @Multipart
    @POST("/rest/users/{userid}/insurance/")
    public void saveInsuranceCard(@Path("userid") int userID,
                                  @Part("subscribers") String subscribers,
                                  @Part("frontImage") TypedFile frontImage,
                                  @Part("backImage") TypedFile backImage,
                                  Callback<InsuranceCard> cb);

    /**
     * Lists the user's cards, whose ids are what removeInsuranceCard and the image and subscriber
     * calls take.
     */
    @GET("/rest/users/{userid}/insurance/list")
    public void getInsuranceCards(@Path("userid") int userID,
                                  Callback<List<InsuranceCard>> cb);

    /**
     * Deletes one card, addressed by the user id and the card id.
     */
    @DELETE("/rest/users/{userid}/insurance/{insuranceid}")
    public void removeInsuranceCard(@Path("userid") int userID,
                                    @Path("insuranceid") int insuranceId,
                                    Callback<Void> cb);

    /**
     * Uploads images for an existing card, using the same part names as saveInsuranceCard.
     */
    @Multipart
    @POST("/rest/users/{userid}/insurance/{insuranceid}/images/")
    public void saveInsuranceCardImages(@Path("userid") int userID,
                                        @Path("insuranceid") int insuranceId,
                      @Part("frontImage") TypedFile frontImage,
                      @Part("backImage") TypedFile backImage,
                      Callback<Void> cb);

    /**
     * The id list is serialized as a plain JSON array body, for example [3, 7].
     */
    @POST("/rest/users/{userid}/insurance/{insuranceid}/subscribers/")
    public void setInsuranceSubscribers(@Path("userid") int userID,
                      @Path("insuranceid") int insuranceId,
                      @Body List<Integer> subscriberIds,
                      Callback<Void> cb);

    /**
     * Blocking multipart upload of one file part named attachment, whose response is parsed as a
     * Conversation.
     */
    @Multipart
    @POST("/download/{securefileid}")
    public Conversation uploadAttachment(@Path("securefileid") int secureFileId, @Part("attachment")TypedFile attachment);

    /**
     * Asynchronous twin of the upload, whose callback carries no value.
     */
    @Multipart
    @POST("/download/{securefileid}")
    public void uploadAttachment(@Path("securefileid") int secureFileId, @Part("attachment")TypedFile attachment, Callback<Void> cb);
}
