/*
 * Single shared entry point for the app's REST calls. The first getInstance call picks the
 * platform base URL. initializeServices then builds one Gson with the date, time-slot, keyed-list
 * and user converters, and three Retrofit proxies: one for the platform and two for online
 * scheduling, whose endpoint is derived from the platform URL. Public methods mostly forward to
 * these proxies, and the scheduling lookups turn zero ids and empty codes into absent query
 * parameters. Interceptors read the credentials from fields on each request, so setCredentials and
 * clearCredentials need no rebuild, while setBaseURL rebuilds everything.
 */
package com.seltalia.patientreach.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.model.APIUser;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.AppointmentRequest;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.CardConnectPayment;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.InsuranceCard;
import com.seltalia.patientreach.model.MobileUser;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentType;
import com.seltalia.patientreach.model.OnlineSchedulingLocation;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;
import com.seltalia.patientreach.model.ParticipantEntry;
import com.seltalia.patientreach.model.Password;
import com.seltalia.patientreach.model.PaymentResult;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.PlugAndPayPayment;
import com.seltalia.patientreach.model.SearchResultContainer;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.SecureMessageThread;
import com.seltalia.patientreach.model.Summary;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

public final class PatientReachAPI {

	/**
	 * Production and staging scheduling hosts; initializeServices joins one of them with the
	 * postfix below to form the scheduling endpoint.
	 */
	private static String SCHEDULE_PRODUCTION_URL = "https://booking.portal.example";
	private static String SCHEDULE_STAGING_URL = "https://booking.staging.example";

	private static String SCHEDULE_URL_POSTFIX = "/scheduling/api";

	//BEGIN Singleton Code
	private static PatientReachAPI instance = null;
	/**
	 * Lazily creates the one instance. Being synchronized, two threads calling at once can't each
	 * run the constructor and build separate adapters.
	 */
	public static synchronized PatientReachAPI getInstance() {
		if (instance == null)
			instance = new PatientReachAPI();

		return instance;
	}
	//END Singleton Code
	
	String baseURL = null;
	/**
	 * Endpoint used by both scheduling proxies; it is recomputed on every initializeServices run.
	 */
	String baseOnlineSchedulingURL = null;

    /**
     * Built on first use by the APIUser serializer and then kept in a static field. It knows only
     * the DateTime converter, so it can't call back into the user serializer.
     */
    private static Gson mDateOnlyGson = null;
    private Gson getDateGson() {
		if (mDateOnlyGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
            mDateOnlyGson = gsonBuilder.create();
		}

		return mDateOnlyGson;
	}
		
	/**
	 * Complete Authorization header value built by setCredentials; while it is null, requests go
	 * out without that header.
	 */
	private String basicAuthorization = null;
    private String username = null;

	/**
	 * Replaced on every initializeServices run. Callers always go through this object rather than
	 * holding a proxy, so they pick up a new endpoint after setBaseURL.
	 */
	private PlatformService service = null;
	private OnlineSchedulingService onlineSchedulingService = null;
	private OnlineSchedulingSubmitService onlineSchedulingSubmitService = null;
		
	/**
	 * Used by the platform proxy. As an inner class it reads the current credential fields on each
	 * request instead of values captured when the adapter was built.
	 */
	private class AuthorizationInterceptor implements RequestInterceptor {
		@Override
		public void intercept(RequestFacade request) {
			if (basicAuthorization != null) 
				request.addHeader("Authorization", basicAuthorization);

            if (username != null)
                request.addHeader("username", username);

            request.addHeader("Accept", "application/json");
		}
	}

	/**
	 * Scheduling lookups send no credentials, only the Accept header.
	 */
	private class OnlineSchedulingPreambleAuthorizationInterceptor implements RequestInterceptor {
		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("Accept", "application/json");
		}
	}

	/**
	 * Submit calls carry the Authorization header but not the username header that platform calls
	 * get.
	 */
	private class OnlineSchedulingSubmitAuthorizationInterceptor implements RequestInterceptor {
		@Override
		public void intercept(RequestFacade request) {
			if (basicAuthorization != null)
				request.addHeader("Authorization", basicAuthorization);
			request.addHeader("Accept", "application/json");
		}
	}
	
	/**
	 * Falls back to the default platform URL when no URL is saved or the saved one is empty.
	 * baseURL must be set before initializeServices, which derives every endpoint from it.
	 */
	private PatientReachAPI() {
		baseURL = CommonHelpers.getSavedBaseURL();
		if (baseURL == null || baseURL.isEmpty())
			baseURL = "https://app.portal.example/prm";
		initializeServices();
	}
	
	private void initializeServices() {
		Gson gson;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateTypeConverter());
		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
		gsonBuilder.registerTypeAdapter(AppointmentTimeSlot.class, new TimeSlotConverter());
		// Responses of these list types arrive wrapped in an object, e.g. {"mobileUsers": [ ...
		// ]}, so each key must match the server's wrapper. Lists of other types, such as the
		// scheduling results, are read as plain JSON arrays.
		gsonBuilder.registerTypeAdapter(new TypeToken<List<MobileUser>>() {}.getType(), new KeyedCollectionDeserializer<MobileUser>("mobileUsers", MobileUser.class));
		gsonBuilder.registerTypeAdapter(new TypeToken<List<Appointment>>() {}.getType(), new KeyedCollectionDeserializer<Appointment>("appointment", Appointment.class));
		gsonBuilder.registerTypeAdapter(new TypeToken<List<ParticipantEntry>>() {}.getType(), new KeyedCollectionDeserializer<ParticipantEntry>("entry", ParticipantEntry.class));
		gsonBuilder.registerTypeAdapter(APIUser.class, new JsonSerializer<APIUser>() {
			@Override
			public JsonElement serialize(APIUser src, Type typeOfSrc, JsonSerializationContext context) {
				// Serializes through the separate date-only Gson, because handing src back to the
				// context would run this same serializer again and recurse without end.
				JsonObject jsonObject = (JsonObject) getDateGson().toJsonTree(src, APIUser.class);
				// toString keeps the JSON quotes. With a quote, ten date characters and then T at
				// index 11, substring(1, 11) leaves just the ten date characters. The user must
				// have a birthdate set whose text contains a T.
				String birthdateJson = jsonObject.get("birthdate").toString();
				jsonObject.remove("birthdate");
				jsonObject.addProperty("birthdate", birthdateJson.substring(1, birthdateJson.indexOf("T")));
				return jsonObject;
			}
		});
		gson = gsonBuilder.create();

		// The platform client allows 60 seconds to connect and 60 to read. The scheduling client
		// below sets only a 20-second read timeout, and both scheduling proxies share it.
		OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(60, TimeUnit.SECONDS);
		client.setConnectTimeout(60, TimeUnit.SECONDS);

		OkHttpClient onlineSchedulingClient = new OkHttpClient();
		onlineSchedulingClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);

		String onlineSchedulingServiceHostName = baseURL.replace("https://", "").replace("/prm", "");
		RestAdapter.Builder prmAPIBuilder = new RestAdapter.Builder();
		prmAPIBuilder
            .setEndpoint(baseURL)
            .setConverter(new GsonConverter(gson))
            .setRequestInterceptor(new AuthorizationInterceptor())
            .setClient(new OkClient(client));

		service = prmAPIBuilder
            .build()
            .create(PlatformService.class);

		//Default to the production scheduling URL.
		baseOnlineSchedulingURL = SCHEDULE_PRODUCTION_URL + SCHEDULE_URL_POSTFIX;

		//... unless we are using a known non-production subdomain, in which case we know what those are in the schedule hierarchy.
		if (!baseURL.contains("portal.example")) {
			//Staging has its own scheduling host.
			if (baseURL.contains("app.staging.example")) {
				baseOnlineSchedulingURL = SCHEDULE_STAGING_URL + SCHEDULE_URL_POSTFIX;
			} else {

				//Otherwise, use the base URL's host with the scheduling path appended.
				baseOnlineSchedulingURL = "https://" + onlineSchedulingServiceHostName + SCHEDULE_URL_POSTFIX;
			}
		}

		// Lookups and submits share the endpoint, Gson and HTTP client and differ only in their
		// interceptor, which decides whether credentials are sent.
		RestAdapter.Builder onlineSchedulingAPIBuilder = new RestAdapter.Builder();
		onlineSchedulingAPIBuilder
				.setEndpoint(baseOnlineSchedulingURL)
				.setConverter(new GsonConverter(gson))
				.setRequestInterceptor(new OnlineSchedulingPreambleAuthorizationInterceptor())
				.setClient(new OkClient(onlineSchedulingClient));

		onlineSchedulingService = onlineSchedulingAPIBuilder
				.build()
				.create(OnlineSchedulingService.class);

		RestAdapter.Builder onlineSchedulingSubmitAPIBuilder = new RestAdapter.Builder();
		onlineSchedulingSubmitAPIBuilder
				.setEndpoint(baseOnlineSchedulingURL)
				.setConverter(new GsonConverter(gson))
				.setRequestInterceptor(new OnlineSchedulingSubmitAuthorizationInterceptor())
				.setClient(new OkClient(onlineSchedulingClient));

		onlineSchedulingSubmitService = onlineSchedulingSubmitAPIBuilder
				.build()
				.create(OnlineSchedulingSubmitService.class);
	}
	
	// public methods
	public void appointmentTimeSlots(
			int subscriberId,
			String appointmentTypeCode,
			Integer providerIdx,
			Integer locationIdx,
			Integer monthOffset,
			Callback<List<AppointmentTimeSlot>> callback) {
        // monthOffset goes out as the month query parameter; the slots arrive on the callback,
        // each read by the registered time-slot converter.
        onlineSchedulingService.appointmentTimeSlots(
			subscriberId,
			appointmentTypeCode,
			providerIdx,
			locationIdx,
			monthOffset,
			callback);
	}

	public void changePassword(Password password, Callback<Void> callback) { service.changePassword(password, callback); }

	public void changePasswordFromKey(Password password, Callback<Void> callback) { service.changePasswordFromKey(password, callback); }

	/**
	 * Takes effect on the next request, since the interceptors read these fields each time; no
	 * adapter is rebuilt.
	 */
	public void clearCredentials() {
		username = null;
		basicAuthorization = null;
	}

	/**
	 * A BlankBody is passed because the call needs a request body; Gson writes it as an empty JSON
	 * object.
	 */
	public void confirmAppointment(int userId, int appointmentId, Callback<Void> callback) {
		service.confirmAppointment(userId, appointmentId, new BlankBody(), callback);
	}

	/**
	 * Blocks the calling thread and lets Retrofit's RetrofitError escape on failure. Zero means no
	 * provider chosen and an empty code means no type; both become null, which Retrofit drops. For
	 * example, (7, 0, "") sends neither providerIdx nor typeCode.
	 */
	public List<OnlineSchedulingLocation> constrainedAppointmentLocations(
			int subscriberId,
			int currentProviderIdx,
			String appointmentTypeCode) {
		Integer providerIdx = currentProviderIdx == 0 ? null : currentProviderIdx;
		appointmentTypeCode = appointmentTypeCode != null && appointmentTypeCode.isEmpty() ? null : appointmentTypeCode;

		return onlineSchedulingService.constrainedLocations(
			subscriberId,
			providerIdx,
			appointmentTypeCode);
	}

	/**
	 * Same mapping as the locations lookup: a zero location and an empty code become null and are
	 * left out of the request; the call blocks.
	 */
	public List<OnlineSchedulingProvider> constrainedAppointmentProviders(
			int subscriberId,
			int currentLocationIdx,
			String appointmentTypeCode) {
		Integer locationIdx = currentLocationIdx == 0 ? null : currentLocationIdx;
		appointmentTypeCode = appointmentTypeCode != null && appointmentTypeCode.isEmpty() ? null : appointmentTypeCode;

		return onlineSchedulingService.constrainedProviders(
			subscriberId,
			locationIdx,
			appointmentTypeCode);
	}

	/**
	 * Either id set to zero drops that filter; with both zero only the subscriber is sent.
	 */
	public List<OnlineSchedulingAppointmentType> constrainedAppointmentTypes(
			int subscriberId,
			int currentProviderIdx,
			int currentLocationIdx) {
		Integer providerIdx = currentProviderIdx == 0 ? null : currentProviderIdx;
		Integer locationIdx = currentLocationIdx == 0 ? null : currentLocationIdx;

		return onlineSchedulingService.constrainedAppointmentTypes(
			subscriberId,
			providerIdx,
			locationIdx);
	}

	/**
	 * Goes through the submit proxy, so the request carries whatever Authorization header
	 * setCredentials last built.
	 */
	public void createAppointment(
			int subscriberId,
			OnlineSchedulingAppointmentRequest appointmentRequest,
			Callback<Void> callback) {
        onlineSchedulingSubmitService.createAppointment(subscriberId, appointmentRequest, callback);
	}

	/**
	 * Blocking variant; the overload below hands the result to a callback instead.
	 */
	public SecureMessage createMessage(int subscriberId, int userId, int threadId, SecureMessage message) { return service.createMessage(subscriberId, userId, threadId, message); }

	public void createMessage(int subscriberId, int userId, int threadId, SecureMessage message, Callback<SecureMessage> callback) {
		service.createMessage(subscriberId, userId, threadId, message, callback);
	}

	public void createMessageThread(int subscriberId, int userId, SecureMessage message, Callback<SecureMessageThread> callback) {
		service.createMessageThread(subscriberId, userId, message, callback);
	}

	public void createUser(APIUser apiUser, Callback<Void> callback) {
		service.createUser(apiUser, callback);
	}

	public void getAppointments(int userId, int subscriberId, Callback<List<Appointment>> callback) {
		service.getAppointments(userId, subscriberId, callback);
	}
	
	/**
	 * Reflects the last initializeServices run, so it changes after setBaseURL.
	 */
	public String getBaseOnlineSchedulingURL() {
		return baseOnlineSchedulingURL;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void getInsuranceCards(int userId, Callback<List<InsuranceCard>> callback) {
		service.getInsuranceCards(userId, callback);
	}
	
	public void getMessageThreads(int subscriberId, int userId, Callback<Conversation> callback) {
		service.getMessageThreads(subscriberId, userId, callback);
	}

	/**
	 * Blocks; the list is taken out of its mobileUsers wrapper by the keyed deserializer.
	 */
	public List<MobileUser> getMobileUsers(int userId) {
		return service.getMobileUsers(userId);
	}

	public void getMobileUsers(int userId, Callback<List<MobileUser>> callback) {
		service.getMobileUsers(userId, callback);
	}

	public void getPayments(int subscriberId, int userId, Callback<PaymentSummary> callback) {
		service.getPayments(subscriberId, userId, callback);
	}
	
	public void getSearchResults(int subscriberId, Callback<SearchResultContainer> callback) { service.getSearchResults(subscriberId, callback); }

	public Summary getSummary(int userId) {
		return service.getSummary(userId);
	}
	
	public void getSummary(int userId, Callback<Summary> callback) {
		service.getSummary(userId, callback);
	}

	public APIUser getUser(String userName) {
		return service.getUser(userName);
	}

	public void getUser(String userName, Callback<APIUser> callback) {
		service.getUser(userName, callback);
	}

	/**
	 * Checks only that the device has a connected active network, not that the server answers.
	 * Querying the ConnectivityManager this way needs the network-state permission.
	 */
	public boolean isReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		
		return false;
	}

	public Boolean isUserAvailable(String userName) {
		return service.isUserAvailable(userName);
	}

	public void isUserAvailable(String userName, Callback<Void> callback) {
		service.isUserAvailable(userName, callback);
	}

	public void manuallyLinkUser(int userId, String linkCode, Callback<Void> callback) {
		LinkRequest request = new LinkRequest(linkCode);
		service.manuallyLinkUser(userId, request, callback);
	}

	public void markThreadAsRead(int subscriberId, int userId, int threadId, Callback<Void> callback) {
		service.markThreadAsRead(subscriberId, userId, threadId, new BlankBody(), callback);
	}

	public void registerToken(int userId, String registrationId, Callback<Void> callback) {
		service.registerToken(userId, new TokenRegistration(registrationId), callback);
	}
	
	public void removeInsuranceCard(int userId, int insuranceCardId, Callback<Void> callback) {
		service.removeInsuranceCard(userId, insuranceCardId, callback);
	}

	public void requestAppointment(int userId, AppointmentRequest appointment, Callback<Void> callback) {
        service.requestAppointment(userId, appointment, callback);
	}

	/**
	 * Wraps the name in a body object, so the JSON key is the field name userName, not the
	 * parameter name.
	 */
	public void requestPasswordChangeKey(String username, Callback<Void> callback) {
		PasswordChangeKeyRequest request = new PasswordChangeKeyRequest(username);
		service.requestPasswordChangeKey(request, callback);
	}

	public void requestVerificationCode(int userId, Callback<Void> callback) {
		// EmptyObject is written as an empty JSON object and gives the call the body it requires.
		service.requestVerificationCode(userId, new EmptyObject(), callback);
	}

	public void saveInsuranceCard(int userId, String insurerName,TypedFile front, TypedFile back, Callback<InsuranceCard> callback) {					  
		service.saveInsuranceCard(userId, insurerName, front, back, callback);
	}

	public void saveInsuranceCardImages(int userId, int insuranceCardId, TypedFile front, TypedFile back, Callback<Void> callback) {
		service.saveInsuranceCardImages(userId, insuranceCardId, front, back, callback);
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = "https://" + baseURL + "/prm";
		initializeServices();
	}

	/**
	 * NO_WRAP keeps the base64 text on one line, since a header value can't hold a line break.
	 * getBytes uses the platform default charset. The header is only attached by the interceptors
	 * on later requests.
	 */
	public void setCredentials(String username, String password) {
        this.username = username;
		basicAuthorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	public void setInsuranceSubscribers(int userId, int cardId, List<Integer> subscribers, Callback<Void> callback) {
		service.setInsuranceSubscribers(userId, cardId, subscribers, callback);
	}

	public void submitCardConnectPayment(int subscriberId, int userId, CardConnectPayment payment, Callback<PaymentResult> callback) {
		service.submitCardConnectPayment(subscriberId, userId, payment, callback);
	}

	public void submitPlugAndPayPayment(int subscriberId, int userId, PlugAndPayPayment payment, Callback<Void> callback) {
		service.submitPlugAndPayPayment(subscriberId, userId, payment, callback);
	}

	public void unregisterToken(int userId, String token, Callback<Void> callback) {
		service.unregisterToken(userId, token, callback);
	}

	public void uploadAttachment(int secureFileId, TypedFile image, Callback<Void> callback) {
		service.uploadAttachment(secureFileId, image, callback);
	}

	public Conversation uploadAttachment(int secureFileId, TypedFile image) {
		return service.uploadAttachment(secureFileId, image);
	}

	/**
	 * Checks run in order. No network gives the server-not-found text, even for a pinning error. A
	 * null error gives the generic text. A message containing the pinning-failure phrase gives a
	 * fixed certificate message. Anything else returns null, so callers must supply their own
	 * text.
	 */
	public String userReadableErrorMessage(RetrofitError error,Context context) {
		String local;

		if (!isReachable(context))
			local = context.getString(R.string.server_not_found);

		else if (error == null)
			local = context.getString(R.string.generic_network_error);

		else if (error != null && error.getLocalizedMessage() != null && error.getLocalizedMessage().contains("Certificate pinning failure!"))
			local = "Invalid SSL Certificate.  Please check your network settings or update your app and try again.";

		else
			local = null;

		return local;
	}

	public void verifyUser(int userId, String verificationCode, Callback<Void> callback) {
		service.verifyUser(userId, new VerificationCodeRequest(verificationCode), callback);
	}

	//helper classes for REST call bodies
	public class LinkRequest {
		/**
		 * Gson writes each helper's private field under its own name, e.g. {"linkCode": code}, so
		 * renaming a field changes the request JSON.
		 */
		private String linkCode;
		public LinkRequest(String linkCode) {
			this.linkCode = linkCode;
		}
	}
	
	public class PasswordChangeKeyRequest {
		private String userName;
		public PasswordChangeKeyRequest(String userName) {
			this.userName = userName;
		}
	}
	
	public class TokenRegistration {
		private String registrationId;
		public TokenRegistration(String registrationId) {
			this.registrationId = registrationId;
		}
	}
	
	public class VerificationCodeRequest {
		private String verificationCode;
		public VerificationCodeRequest(String verificationCode) {
			this.verificationCode = verificationCode;
		}
	}
	
	/**
	 * Serialized as an empty JSON object, like BlankBody.
	 */
	public class EmptyObject {
	}
}
