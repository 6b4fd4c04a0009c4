/*
 * Drives PatientReachAPI end to end against the server that StandIn.start brings up. It covers
 * login, accounts, passwords, appointments, messages, insurance cards and payments. Most tests
 * sign up a new user whose name includes System.nanoTime, so repeated runs do not collide on the
 * server. Asynchronous calls are written as Call lambdas, and answer waits for the callback; get
 * returns the body or throws the error, while status yields the HTTP status either way. http sends
 * raw requests with the last signed-up user's credentials to server endpoints and download links.
 */
package com.seltalia.patientreach.api;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.model.APIUser;
import com.seltalia.patientreach.model.Appointment;
import com.seltalia.patientreach.model.AppointmentRequest;
import com.seltalia.patientreach.model.AppointmentTimeSlot;
import com.seltalia.patientreach.model.CardConnectPayment;
import com.seltalia.patientreach.model.Conversation;
import com.seltalia.patientreach.model.InsuranceCard;
import com.seltalia.patientreach.model.OnlineSchedulingAppointmentRequest;
import com.seltalia.patientreach.model.OnlineSchedulingProvider;
import com.seltalia.patientreach.model.Password;
import com.seltalia.patientreach.model.PaymentResult;
import com.seltalia.patientreach.model.PaymentSummary;
import com.seltalia.patientreach.model.PlugAndPayPayment;
import com.seltalia.patientreach.model.SearchResultContainer;
import com.seltalia.patientreach.model.SecureFile;
import com.seltalia.patientreach.model.SecureMessage;
import com.seltalia.patientreach.model.SecureMessageThread;
import com.seltalia.patientreach.model.Summary;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PatientReachAPITest {
    private PatientReachAPI api;
    /**
     * auth is set only by signUp, so http depends on signUp having run earlier in the same test.
     */
    private String base, auth;

    /**
     * Starts one asynchronous API call and reports its outcome to the given callback.
     */
    private interface Call { void run(Callback cb); }

    /**
     * Runs before each test: base is built from the started server's port, and api is the shared
     * instance.
     */
    @Before
    public void setUp() throws Exception {
        base = "https://127.0.0.1:" + StandIn.start().port();
        api = PatientReachAPI.getInstance();
    }

    @Test
    public void loginChecksThePassword() {
        // getUser is the synchronous form; with a wrong password it throws a RetrofitError
        // carrying status 401.
        api.setCredentials(StandInServer.USER, StandInServer.PASSWORD);
        APIUser user = api.getUser(StandInServer.USER);
        assertTrue(user.isVerified());
        api.setCredentials(StandInServer.USER, "wrong");
        try {
            api.getUser(StandInServer.USER);
            fail();
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }

    @Test
    public void networkErrorWithoutAMessageGetsNoSpecialText() {
        // The EOFException has no message, so no readable text is produced and the result is null.
        RetrofitError error = RetrofitError.networkError(base + "/prm/rest/users", new java.io.EOFException());
        assertNull(api.userReadableErrorMessage(error, org.robolectric.RuntimeEnvironment.getApplication()));
    }

    @Test
    public void schedulingURLFollowsTheServerSetting() throws Exception {
        // A host beginning with "app." is turned into "booking." on the same domain. An IP with a
        // port is kept as it is, and both get https and the /scheduling/api path.
        api.setBaseURL("app.portal.example");
        assertEquals("https://booking.portal.example/scheduling/api", api.getBaseOnlineSchedulingURL());
        api.setBaseURL("app.staging.example");
        assertEquals("https://booking.staging.example/scheduling/api", api.getBaseOnlineSchedulingURL());
        api.setBaseURL("127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443/scheduling/api", api.getBaseOnlineSchedulingURL());
        // Points the API back at the server after the base URL was changed above.
        StandIn.start();
    }

    @Test
    public void accountCalls() throws Exception {
        String name = "acct" + System.nanoTime() + "@example.com";
        // The name is free (200) before sign-up and taken (409) after.
        assertEquals(200, status(cb -> api.isUserAvailable(name, cb)));
        APIUser user = signUp(name, StandInServer.LINK_CODE);
        assertEquals(409, status(cb -> api.isUserAvailable(name, cb)));
        assertFalse(user.isVerified());
        // The birthdate given in signUp is 23:30 at -06:00, which is the next day in UTC. The
        // stored date-only value keeps the local date instead.
        assertTrue(new String(http(base + "/prm/rest/users/" + name, null)).contains("\"birthdate\":\"1990-05-01\""));
        int id = user.getApiUserIdx();
        assertEquals(200, status(cb -> api.requestVerificationCode(id, cb)));
        // The verification code is read from what the server recorded as mailed to this user.
        String code = mail(name).get("verificationCode").getAsString();
        assertEquals(200, status(cb -> api.verifyUser(id, code, cb)));
        assertTrue(api.getUser(name).isVerified());

        assertEquals("Lakeview Dental", api.getSummary(id).getSubscribers().get(0).getPracticeName());
        assertEquals(503, api.getMobileUsers(id).get(0).getUserIdx());
        // signUp already linked this code, so linking it again gives 409, and an unknown code
        // gives 404.
        assertEquals(409, status(cb -> api.manuallyLinkUser(id, StandInServer.LINK_CODE, cb)));
        assertEquals(404, status(cb -> api.manuallyLinkUser(id, "NOSUCH", cb)));

        assertEquals(200, status(cb -> api.registerToken(id, "push-1", cb)));
        assertEquals(200, status(cb -> api.unregisterToken(id, "push-1", cb)));
        // The token was removed by the call above, so a second removal finds nothing.
        assertEquals(404, status(cb -> api.unregisterToken(id, "push-1", cb)));
        SearchResultContainer found = get(cb -> api.getSearchResults(1, cb));
        assertEquals(3, found.getSearchResults().size());
        // The placeholder image link comes back as an absolute URL on the same base.
        assertTrue(found.getPlaceholderProfileImage().startsWith(base));
    }

    @Test
    public void passwordCalls() throws Exception {
        String name = "pw" + System.nanoTime() + "@example.com";
        // A null link code makes signUp skip linking.
        signUp(name, null);
        assertEquals(200, status(cb -> api.requestPasswordChangeKey(name, cb)));
        Password reset = new Password();
        reset.setUserName(name);
        reset.setPassword("Reset1!");
        reset.setBirthdate(new LocalDate(1990, 5, 1));
        reset.setPasswordKey("WRONG");
        // A wrong key is refused with 403; the key actually mailed to the user then succeeds.
        assertEquals(403, status(cb -> api.changePasswordFromKey(reset, cb)));
        reset.setPasswordKey(mail(name).get("passwordKey").getAsString());
        assertEquals(200, status(cb -> api.changePasswordFromKey(reset, cb)));
        api.setCredentials(name, "Reset1!");
        assertEquals(name, api.getUser(name).getUserName());

        Password change = new Password();
        change.setUserName(name);
        change.setPassword("Changed1!");
        assertEquals(200, status(cb -> api.changePassword(change, cb)));
        // The API still holds the previous password, so requests fail with 401 until
        // setCredentials is given the new one.
        assertEquals(401, status(cb -> api.getUser(name, cb)));
        api.setCredentials(name, "Changed1!");
        assertEquals(name, api.getUser(name).getUserName());
    }

    @Test
    public void appointmentAndSchedulingCalls() throws Exception {
        int id = signUp("appt" + System.nanoTime() + "@example.com", "STANDIN1").getApiUserIdx();
        assertEquals(3, api.constrainedAppointmentTypes(1, 0, 0).size());
        List<OnlineSchedulingProvider> providers = api.constrainedAppointmentProviders(1, 22, "PHY");
        assertEquals(1, providers.size());
        assertEquals(12, providers.get(0).getId());
        assertEquals(22, api.constrainedAppointmentLocations(1, 12, "").get(0).getId());

        AppointmentRequest ask = new AppointmentRequest();
        ask.setUserIdx(501);
        ask.setSubscriberIdx(1);
        ask.setRequestTime("Oct 29, 2030");
        ask.setSubject("Checkup");
        assertEquals(200, status(cb -> api.requestAppointment(id, ask, cb)));

        // Takes the month two months ahead and then the last slot it offers.
        int month = new LocalDate().plusMonths(2).getMonthOfYear();
        List<AppointmentTimeSlot> slots = get(cb -> api.appointmentTimeSlots(1, "PHY", 12, 22, month, cb));
        AppointmentTimeSlot slot = slots.get(slots.size() - 1);
        OnlineSchedulingAppointmentRequest request = new OnlineSchedulingAppointmentRequest();
        request.setUserIdx(502);
        request.setAppointment(slot);
        assertEquals(200, status(cb -> api.createAppointment(1, request, cb)));
        // The slot was just booked, so booking it again gives 410.
        assertEquals(410, status(cb -> api.createAppointment(1, request, cb)));

        // The booking is found by its instant; it starts unconfirmed and is confirmed after
        // confirmAppointment.
        Appointment booked = appointmentAt(id, slot.getTime());
        assertFalse(booked.isConfirmed());
        assertEquals(200, status(cb -> api.confirmAppointment(id, booked.getApptIdx(), cb)));
        assertTrue(appointmentAt(id, slot.getTime()).isConfirmed());
    }

    @Test
    public void messageCalls() throws Exception {
        int id = signUp("msg" + System.nanoTime() + "@example.com", "STANDIN1").getApiUserIdx();
        SecureMessage message = new SecureMessage();
        message.setSubject("Refill");
        message.setMessage("Please refill");
        message.setDestination(SecureMessage.Destination.PRACTICE);
        message.setSentBy(SecureMessage.Destination.PATIENT.getRaw());
        message.setSentDateTime(new DateTime());
        SecureFile file = new SecureFile();
        file.setFileName("file000.jpg");
        file.setMimeType("image/jpeg");
        file.setTitle("User Attachment");
        message.addApiSecureFile(file);
        // The returned thread holds the stored file's index and download link. The bytes are
        // uploaded under that index and must come back unchanged from the link.
        SecureMessageThread thread = get(cb -> api.createMessageThread(1, id, message, cb));
        SecureFile stored = thread.getApiSecureMsg().get(0).getApiSecureFile().get(0);
        File jpg = File.createTempFile("attachment", ".jpg");
        Files.write(jpg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        api.uploadAttachment(stored.getSecureFileIdx(), new TypedFile("image/jpg", jpg));
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), http(stored.getLink(), null));

        int threadId = thread.getPortalMsgThreadIdx();
        SecureMessage reply = new SecureMessage();
        reply.setMessage("Thanks");
        reply.setSentDateTime(new DateTime());
        assertEquals("Thanks", api.createMessage(1, id, threadId, reply).getMessage());
        // Posting to /standin/reply adds a reply to the thread on the server side. The thread then
        // holds the original, "Thanks" and the reply, and only the reply is unread until
        // markThreadAsRead.
        http(base + "/standin/reply?thread=" + threadId, "Done");
        assertEquals(1, threads(id).get(0).getUnreadMsgCount());
        assertEquals(3, threads(id).get(0).getApiSecureMsg().size());
        assertEquals(200, status(cb -> api.markThreadAsRead(1, id, threadId, cb)));
        assertEquals(0, threads(id).get(0).getUnreadMsgCount());
    }

    @Test
    public void insuranceCardCalls() throws Exception {
        int id = signUp("card" + System.nanoTime() + "@example.com", "STANDIN1").getApiUserIdx();
        // The two files differ only in their last byte, so the front and back images can be told
        // apart by content.
        TypedFile front = png(0x11), back = png(0x22);
        InsuranceCard card = get(cb -> api.saveInsuranceCard(id, "[1]", front, back, cb));
        assertArrayEquals(Files.readAllBytes(front.file().toPath()), http(card.getFrontImageUrl(), null));
        int cardId = card.getUserInsuranceCardIdx();
        // The images are sent again in swapped order, so the front URL checked below must serve
        // the back file's bytes.
        assertEquals(200, status(cb -> api.saveInsuranceCardImages(id, cardId, back, front, cb)));
        assertEquals(200, status(cb -> api.setInsuranceSubscribers(id, cardId, Arrays.asList(1, 2), cb)));
        List<InsuranceCard> cards = get(cb -> api.getInsuranceCards(id, cb));
        assertEquals(Arrays.asList(1, 2), cards.get(0).getSubscriberIdxs());
        assertArrayEquals(Files.readAllBytes(back.file().toPath()), http(cards.get(0).getFrontImageUrl(), null));
        assertEquals(200, status(cb -> api.removeInsuranceCard(id, cardId, cb)));
        cards = get(cb -> api.getInsuranceCards(id, cb));
        assertTrue(cards.isEmpty());
    }

    @Test
    public void paymentCalls() throws Exception {
        int id = signUp("pay" + System.nanoTime() + "@example.com", "STANDIN1").getApiUserIdx();
        Summary summary = api.getSummary(id);
        double balance = ((PaymentSummary) get(cb -> api.getPayments(1, id, cb))).getAdjAmtBalance();
        // Gets a token for the card number from the card service URL in the user's summary. The
        // answer has the form action=CE&data=<digits> and ends with the card's last four digits;
        // the digits after "data=" become the account.
        String token = new String(http(summary.getApiConfig().getCardConnectUrl() + "/cardsecure/cs?action=CE&data=4111111111111111", null));
        assertTrue(token.matches("action=CE&data=\\d+1111"));
        CardConnectPayment payment = new CardConnectPayment();
        payment.setAccount(token.substring(token.indexOf("data=") + 5));
        // Expiry in MMYY form: December of next year's two-digit year, zero-padded.
        payment.setExpiry(String.format("12%02d", new LocalDate().getYear() % 100 + 1));
        // 1000 here lowers the balance by 10, so the amount is in hundredths.
        payment.setAmount(1000);
        PaymentResult result = get(cb -> api.submitCardConnectPayment(1, id, payment, cb));
        assertEquals(PaymentResult.PaymentResultType.SUCCESS.getRaw(), result.getStatus());
        assertEquals(balance - 10, ((PaymentSummary) get(cb -> api.getPayments(1, id, cb))).getAdjAmtBalance(), 0.001);

        PlugAndPayPayment record = new PlugAndPayPayment();
        // A recorded amount of 5 lowers the balance by a further 5, for 15 in all.
        record.setAuthorized(5);
        record.setAuthorizedDate(new DateTime());
        record.setCardNumber("************1111");
        record.setStatus(PlugAndPayPayment.PaymentResultType.SUCCESS);
        assertEquals(200, status(cb -> api.submitPlugAndPayPayment(1, id, record, cb)));
        assertEquals(balance - 15, ((PaymentSummary) get(cb -> api.getPayments(1, id, cb))).getAdjAmtBalance(), 0.001);
    }

    /**
     * Creates the user, then switches both the API and http over to its credentials. It reads the
     * user back from the server and links it when a code is given; the returned user is the one
     * read back.
     */
    private APIUser signUp(String name, String linkCode) throws Exception {
        APIUser user = new APIUser();
        user.setUserName(name);
        user.setPassword("Start1!");
        user.setFirstName("Test");
        user.setLastName(name);
        user.setBirthdate(new DateTime(1990, 5, 1, 23, 30, DateTimeZone.forOffsetHours(-6)));
        user.addEmailAddress(name);
        user.addPhoneNumber("5555550199");
        user.setCountryCode("US");
        assertEquals(200, status(cb -> api.createUser(user, cb)));
        api.setCredentials(name, "Start1!");
        auth = Credentials.basic(name, "Start1!");
        APIUser created = api.getUser(name);
        if (linkCode != null)
            assertEquals(200, status(cb -> api.manuallyLinkUser(created.getApiUserIdx(), linkCode, cb)));
        return created;
    }

    private Appointment appointmentAt(int id, DateTime time) throws Exception {
        // The explicit type argument is needed because get's result type cannot be inferred inside
        // the for-each.
        for (Appointment a : this.<List<Appointment>>get(cb -> api.getAppointments(id, 1, cb)))
            if (a.getTime().isEqual(time))
                return a;
        // Returns null when no appointment of subscriber 1 has that instant.
        return null;
    }

    private List<SecureMessageThread> threads(int id) throws Exception {
        return ((Conversation) get(cb -> api.getMessageThreads(1, id, cb))).getApiSecureMsgThread();
    }

    private JsonObject mail(String name) throws Exception {
        // Parses the JSON the server keeps for the last mail sent to this user.
        return new JsonParser().parse(new String(http(base + "/standin/mail?user=" + name, null))).getAsJsonObject();
    }

    private static TypedFile png(int seed) throws Exception {
        File f = File.createTempFile("card", ".png");
        Files.write(f.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) seed});
        return new TypedFile("multipart/form-data", f);
    }

    /**
     * Sends a GET when post is null, otherwise a text/plain POST, and returns the body bytes
     * whatever the status.
     */
    private byte[] http(String url, String post) throws Exception {
        Request.Builder request = new Request.Builder().url(url).header("Authorization", auth);
        if (post != null)
            request.post(RequestBody.create(MediaType.parse("text/plain"), post));
        return new OkHttpClient().newCall(request.build()).execute().body().bytes();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Call call) throws Exception {
        Object[] out = answer(call);
        if (out[0] instanceof RetrofitError)
            throw (RetrofitError) out[0];
        return (T) out[0];
    }

    private static int status(Call call) throws Exception {
        Object[] out = answer(call);
        // On success slot 1 holds the Response; on failure both slots hold the error, and the
        // status is taken from its response.
        return out[1] instanceof Response ? ((Response) out[1]).getStatus() : ((RetrofitError) out[0]).getResponse().getStatus();
    }

    /**
     * Both callback methods write slot 0 before slot 1, so a non-null slot 1 marks completion and
     * the wait polls only that slot.
     */
    private static Object[] answer(Call call) throws Exception {
        Object[] out = new Object[2];
        call.run(new Callback<Object>() {
            public void success(Object o, Response response) { out[0] = o; out[1] = response; }
            public void failure(RetrofitError error) { out[0] = error; out[1] = error; }
        });
        StandIn.await(() -> out[1] != null);
        return out;
    }
}
