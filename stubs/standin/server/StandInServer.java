// Stand-in for the practice-portal server (and the card tokenizer), for local runs and tests.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {
    public static final String USER = "ann.lee@example.com", PASSWORD = "Passw0rd!", LINK_CODE = "STANDIN2";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    static final char[] STORE_PASSWORD = "standin".toCharArray();
    static final String SEED = "{'practices':["
        + "{'subscriberIdx':1,'practiceName':'Riverside Family Practice','title':'Family Medicine','subFirstName':'Maria','subLastName':'Ortiz',"
        + "'emailAddress':'office@riverside.example','billingReceiptEmail':'billing@riverside.example','url':'https://riverside.example','themeColor':'#1E88E5',"
        + "'timeZoneID':'America/Chicago','latitude':39.78,'longitude':-89.65,'recommendedLocation':21,'recommendedProvider':11,'providers':[],"
        + "'apptConfOffset':0,'prmEnabled':true,'secureMsgsEnabled':true,'paymentDetailsEnabled':true,'onlineSchedulingEnabled':true,"
        + "'amexEnabled':true,'supportedPaymentMethods':['CardConnect'],'patientSecureDocuments':[{'fileName':'results.csv',"
        + "'title':'Lab results','description':'Glucose,92 mg/dL','mimeType':'text/csv'},{'fileName':'summary.txt','title':'After-visit summary',"
        + "'description':'Rest and drink fluids.','mimeType':'text/plain'}],'publicSecureDocuments':[{'fileName':'checklist.png','title':'Visit checklist',"
        + "'description':'What to bring to your visit','mimeType':'image/png'},{'fileName':'parking.jpg','title':'Parking map','mimeType':'image/jpeg'}],'locations':["
        + "{'locationIdx':21,'locSubscriberIdx':1,'name':'Riverside Main Office','locAddress1':'100 Main Street','locAddress2':'Suite 200',"
        + "'locCity':'Springfield','locState':'IL','locZip':'62701','locPhoneNumber':'5555550100','locFaxNumber':'5555550101',"
        + "'locLatitude':39.78,'locLongitude':-89.65},{'locationIdx':22,'locSubscriberIdx':1,'name':'Riverside Northside Clinic',"
        + "'locAddress1':'2400 North Avenue','locAddress2':'Suite #5','locCity':'Springfield','locState':'IL','locZip':'62702','locPhoneNumber':'5555550110',"
        + "'locLatitude':39.82,'locLongitude':-89.64}],'scheduling':{'types':[{'code':'NEW','name':'New patient visit'},"
        + "{'code':'FU','name':'Follow-up visit'},{'code':'PHY','name':'Annual physical'}],'providers':[{'id':11,'name':'Dr. Maria Ortiz'},"
        + "{'id':12,'name':'Dr. James Chen'}],'rows':[{'type':'NEW','provider':11,'location':21,'days':'12345','from':9,'to':12,'minutes':30},"
        + "{'type':'FU','provider':11,'location':21,'days':'135','from':13,'to':16,'minutes':20},"
        + "{'type':'FU','provider':12,'location':22,'days':'24','from':9,'to':12,'minutes':20},"
        + "{'type':'PHY','provider':12,'location':22,'days':'12345','from':14,'to':17,'minutes':60}]}},"
        + "{'subscriberIdx':2,'practiceName':'Lakeview Dental','title':'Dentistry','subFirstName':'Grace','subLastName':'Park',"
        + "'emailAddress':'desk@lakeview.example','url':'','themeColor':'#43A047','timeZoneID':'America/New_York','latitude':40.71,"
        + "'longitude':-74.0,'recommendedLocation':31,'providers':[],'apptConfOffset':2,'prmEnabled':true,'secureMsgsEnabled':true,"
        + "'paymentDetailsEnabled':true,'onlineSchedulingEnabled':false,'supportedPaymentMethods':['CardConnect'],"
        + "'patientSecureDocuments':[],'publicSecureDocuments':[],'locations':[{'locationIdx':31,'locSubscriberIdx':2,"
        + "'name':'Lakeview Dental','locAddress1':'7 Lake Road','locCity':'Albany','locState':'NY','locZip':'12207',"
        + "'locPhoneNumber':'5555550200','locLatitude':42.65,'locLongitude':-73.75}]},"
        + "{'subscriberIdx':3,'practiceName':'Hillside Pediatrics','title':'Pediatrics','subFirstName':'Omar','subLastName':'Haddad',"
        + "'emailAddress':'front@hillside.example','billingReceiptEmail':'billing@hillside.example','url':'','themeColor':'#8E24AA',"
        + "'timeZoneID':'America/Denver','latitude':39.74,'longitude':-104.99,'recommendedLocation':41,'providers':[],'apptConfOffset':0,"
        + "'prmEnabled':true,'secureMsgsEnabled':true,'paymentDetailsEnabled':true,'onlineSchedulingEnabled':false,"
        + "'supportedPaymentMethods':['Plug and Pay'],'publisherName':'hillside','remotePassword':'hillside-key','patientSecureDocuments':[],"
        + "'publicSecureDocuments':[],'locations':[{'locationIdx':41,'locSubscriberIdx':3,'name':'Hillside Pediatrics','locAddress1':'9 Hill Street',"
        + "'locCity':'Denver','locState':'CO','locZip':'80202','locPhoneNumber':'5555550300','locLatitude':39.74,'locLongitude':-104.99}]}],"
        + "'patients':[{'userIdx':501,'subscriberIdx':1,'firstName':'Ann','lastName':'Lee','birthdate':'1984-03-12','houseIdx':7001,"
        + "'isActive':true,'isAgeOfMajority':true},{'userIdx':502,'subscriberIdx':1,'firstName':'Sam','lastName':'Lee',"
        + "'birthdate':'2012-06-01','houseIdx':7001,'isActive':true,'isAgeOfMajority':false},{'userIdx':503,'subscriberIdx':2,"
        + "'firstName':'Ann','lastName':'Lee','birthdate':'1984-03-12','houseIdx':8001,'isActive':true,'isAgeOfMajority':true},{'userIdx':504,"
        + "'subscriberIdx':3,'firstName':'Jo','lastName':'Reyes','birthdate':'1990-05-20','houseIdx':9001,'isActive':true,'isAgeOfMajority':true}],"
        + "'links':{'STANDIN1':[501,502],'STANDIN2':[503]},"
        + "'users':[{'apiUserIdx':100,'userName':'ann.lee@example.com','firstName':'Ann','lastName':'Lee','birthdate':'1984-03-12',"
        + "'emailAddresses':['ann.lee@example.com'],'phoneNumbers':['5555550123'],'countryCode':'US','active':true,'verified':true,"
        + "'password':'Passw0rd!','patients':[501,502]},{'apiUserIdx':101,'userName':'jo.reyes@example.com','firstName':'Jo','lastName':'Reyes',"
        + "'birthdate':'1990-05-20','emailAddresses':['jo.reyes@example.com'],'phoneNumbers':['5555550124'],'countryCode':'US','active':true,"
        + "'verified':true,'password':'Passw0rd!','patients':[504]}],"
        + "'appointments':[{'apptIdx':301,'subscriberIdx':1,'userIdx':501,'locationIdx':21,'providerIdx':11,'typeIdx':2,'days':-30,'hour':10,"
        + "'confirmed':true},{'apptIdx':302,'subscriberIdx':1,'userIdx':501,'locationIdx':21,'providerIdx':11,'typeIdx':2,'days':3,"
        + "'hour':13,'confirmed':false},{'apptIdx':303,'subscriberIdx':1,'userIdx':502,'locationIdx':22,'providerIdx':12,'typeIdx':3,"
        + "'days':20,'hour':14,'confirmed':false}],"
        + "'ledger':[{'description':'Office visit','days':-40,'adjAmount':120.0},{'description':'Lab work','days':-38,'adjAmount':45.5},"
        + "{'description':'Insurance payment','days':-10,'adjAmount':-80.0}]}";

    final HttpsServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final String base;
    final Random random = new Random();
    int nextIdx = 1000, placeholder;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> practices = new LinkedHashMap<>(), schedules = new HashMap<>(), patients = new HashMap<>(), files = new HashMap<>();
    final Map<Integer, Blob> blobs = new HashMap<>();
    final Map<String, List<Integer>> links = new HashMap<>();
    final Map<String, JsonObject> ledgers = new HashMap<>();
    final Map<String, String> cardTokens = new HashMap<>();
    final Set<String> booked = new HashSet<>();
    final JsonArray appointments = new JsonArray(), requests = new JsonArray(), threads = new JsonArray(), cards = new JsonArray();

    static class User {
        JsonObject json;
        String password, code, key;
        final Set<Integer> patients = new LinkedHashSet<>();
        final Set<String> pushTokens = new HashSet<>();

        int idx() { return json.get("apiUserIdx").getAsInt(); }
    }

    static class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) { this.type = type; this.data = data; }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) { super(message); this.code = code; }
    }

    class Call {
        final HttpExchange x;
        final String[] seg;
        final Map<String, String> q = new HashMap<>();
        final List<String> args = new ArrayList<>();
        final byte[] body;

        Call(HttpExchange x) throws IOException {
            this.x = x;
            seg = x.getRequestURI().getPath().split("/");
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            body = b.toByteArray();
        }

        boolean is(String verb, String pattern) {
            String[] p = pattern.split("/");
            if (!verb.equals(x.getRequestMethod()) || p.length != seg.length) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
            args.clear();
            for (int i = 0; i < p.length; i++) if (p[i].equals("*")) args.add(seg[i]);
            return true;
        }

        int i(int n) { return Integer.parseInt(args.get(n)); }

        String text() { return new String(body, UTF_8); }

        JsonObject json() { return GSON.fromJson(text(), JsonObject.class); }

        Map<String, byte[]> parts() {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(ISO_8859_1);
            Map<String, byte[]> parts = new HashMap<>();
            for (int at = find(body, delimiter, 0), next; at >= 0; at = next) {
                int start = at + delimiter.length, head = find(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
                next = find(body, delimiter, start);
                if (next < 0 || head < 0 || head > next) break;
                Matcher m = PART_NAME.matcher(new String(body, start, head - start, ISO_8859_1));
                if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, next - 2));
            }
            return parts;
        }
    }

    StandInServer(HttpsServer server) throws IOException {
        this.server = server;
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        seed();
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized StandInServer start(int port) throws Exception {
        File file = new File(System.getProperty("standin.keystore", "target/standin.p12"));
        if (!file.exists()) makeKeyStore(file);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new StandInServer(server);
    }

    static void makeKeyStore(File file) throws Exception {
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool", path = file.getPath();
        String san = "san=ip:127.0.0.1";
        File hosts = new File(System.getProperty("jdk.net.hosts.file", "src/test/resources/hosts"));
        if (hosts.exists())
            for (String name : new String(Files.readAllBytes(hosts.toPath()), UTF_8).split("\\s+"))
                if (name.matches(".*[a-z].*")) san += ",dns:" + name;
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1", "-ext", san, "-storetype", "PKCS12", "-keystore", path,
            "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        CardGateway.start(s);
        System.out.println("Stand-in server at " + s.base + "\nServer picker host: 127.0.0.1:" + s.port()
            + "\nUser: " + USER + "  password: " + PASSWORD + "  (practice 1, Riverside Family Practice)"
            + "\nLink code: " + LINK_CODE + "  (adds practice 2, Lakeview Dental)"
            + "\nUser jo.reyes@example.com, same password: practice 3, Hillside Pediatrics, paid through the card gateway on 127.0.0.1:443");
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            Call c = new Call(x);
            synchronized (this) {
                out = route(c);
            }
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            out = String.valueOf(e);
        }
        if (code == 401) x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"prm\"");
        if (out instanceof JsonElement) out = new Blob("application/json; charset=UTF-8", GSON.toJson((JsonElement) out).getBytes(UTF_8));
        else if (out instanceof String) out = new Blob("text/plain; charset=UTF-8", ((String) out).getBytes(UTF_8));
        byte[] body = out == null ? new byte[0] : ((Blob) out).data;
        if (out != null) x.getResponseHeaders().add("Content-Type", ((Blob) out).type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    Object route(Call c) throws IOException {
        if (c.is("GET", "/prm/rest/users/available/*")) {
            if (users.containsKey(c.args.get(0).toLowerCase())) throw new Fail(409, "user name taken");
            return null;
        }
        if (c.is("POST", "/prm/rest/users")) return createUser(c.json());
        if (c.is("POST", "/prm/rest/users/settings/key")) {
            User u = named(str(c.json(), "userName"));
            u.key = String.format("%08X", random.nextInt());
            mail(u, "password reset key " + u.key);
            return null;
        }
        if (c.is("POST", "/prm/rest/users/settings/password/key")) {
            JsonObject p = c.json();
            User u = users.get(String.valueOf(str(p, "userName")).toLowerCase());
            if (u == null || u.key == null || !u.key.equals(str(p, "passwordKey")) || !String.valueOf(str(p, "birthdate")).equals(str(u.json, "birthdate"))
                || str(p, "password") == null) throw new Fail(403, "invalid or expired key");
            u.password = str(p, "password");
            u.key = null;
            return null;
        }
        if (c.is("POST", "/prm/rest/users/settings/password")) {
            User u = auth(c);
            JsonObject p = c.json();
            if (str(p, "userName") != null && !str(p, "userName").equalsIgnoreCase(str(u.json, "userName"))) throw new Fail(403, "not your account");
            if (str(p, "password") == null || str(p, "password").isEmpty()) throw new Fail(400, "password required");
            u.password = str(p, "password");
            return null;
        }
        if (c.is("POST", "/prm/rest/users/verify/*")) {
            User u = me(c, 0);
            u.code = String.format("%06d", random.nextInt(1000000));
            mail(u, "verification code " + u.code);
            return null;
        }
        if (c.is("PUT", "/prm/rest/users/verify/*")) {
            User u = me(c, 0);
            if (u.code == null || !u.code.equals(str(c.json(), "verificationCode"))) throw new Fail(403, "wrong verification code");
            u.json.addProperty("verified", true);
            return null;
        }
        if (c.is("POST", "/prm/rest/users/link/*")) {
            User u = me(c, 0);
            List<Integer> found = links.get(String.valueOf(str(c.json(), "linkCode")).trim().toUpperCase());
            if (found == null) throw new Fail(404, "unknown link code");
            if (u.patients.containsAll(found)) throw new Fail(409, "already linked");
            u.patients.addAll(found);
            return null;
        }
        if (c.is("GET", "/prm/rest/users/*/summary")) {
            User u = me(c, 0);
            JsonArray subs = new JsonArray();
            for (int sid : subscribers(u)) subs.add(practices.get(sid));
            return obj("allSubscribers", subs, "apiConfig", obj("cardConnectUrl", base));
        }
        if (c.is("GET", "/prm/rest/users/*/mobileUsers")) {
            JsonArray list = new JsonArray();
            for (int p : me(c, 0).patients) list.add(patients.get(p));
            return obj("mobileUsers", list);
        }
        if (c.is("GET", "/prm/rest/users/*/appointments")) {
            User u = me(c, 0);
            int sid = linked(u, Integer.parseInt(c.q.get("subscriberIdx")));
            JsonArray list = new JsonArray();
            for (JsonObject a : list(appointments))
                if (num(a, "subscriberIdx") == sid && u.patients.contains(num(a, "userIdx"))) list.add(a);
            return obj("appointment", list);
        }
        if (c.is("POST", "/prm/rest/users/*/appointments")) {
            User u = me(c, 0);
            JsonObject r = c.json();
            linked(u, num(r, "subscriberIdx"));
            if (!u.patients.contains(num(r, "userIdx"))) throw new Fail(403, "not your patient");
            r.addProperty("received", now());
            requests.add(r);
            return null;
        }
        if (c.is("PUT", "/prm/rest/users/*/appointments/*/confirm")) {
            User u = me(c, 0);
            for (JsonObject a : list(appointments))
                if (num(a, "apptIdx") == c.i(1) && u.patients.contains(num(a, "userIdx"))) {
                    a.addProperty("confirmed", true);
                    return null;
                }
            throw new Fail(404, "no such appointment");
        }
        if (c.is("POST", "/prm/rest/users/*/googleRegistrationId")) {
            me(c, 0).pushTokens.add(str(c.json(), "registrationId"));
            return null;
        }
        if (c.is("DELETE", "/prm/rest/users/*/googleRegistrationId/*")) {
            if (!me(c, 0).pushTokens.remove(c.args.get(1))) throw new Fail(404, "unknown token");
            return null;
        }
        if (c.is("POST", "/prm/rest/users/*/insurance")) {
            User u = me(c, 0);
            Map<String, byte[]> parts = c.parts();
            JsonObject card = obj("userInsuranceCardIdx", ++nextIdx, "portalMsgIdx", 0, "apiUserIdx", u.idx(), "createDate", now(),
                "activationDate", now(), "isActive", true, "subscriberIdxs", GSON.fromJson(new String(parts.get("subscribers"), UTF_8), JsonArray.class));
            cardImages(card, parts);
            cards.add(card);
            return card;
        }
        if (c.is("GET", "/prm/rest/users/*/insurance/list")) {
            JsonArray list = new JsonArray();
            int uid = me(c, 0).idx();
            for (JsonObject card : list(cards)) if (num(card, "apiUserIdx") == uid) list.add(card);
            return list;
        }
        if (c.is("DELETE", "/prm/rest/users/*/insurance/*")) {
            cards.remove(card(c));
            return null;
        }
        if (c.is("POST", "/prm/rest/users/*/insurance/*/images")) {
            cardImages(card(c), c.parts());
            return null;
        }
        if (c.is("POST", "/prm/rest/users/*/insurance/*/subscribers")) {
            card(c).add("subscriberIdxs", GSON.fromJson(c.text(), JsonArray.class));
            return null;
        }
        if (c.is("GET", "/prm/rest/users/*")) {
            User u = auth(c);
            if (!c.args.get(0).equalsIgnoreCase(str(u.json, "userName"))) throw new Fail(403, "not your account");
            return u.json;
        }
        if (c.is("GET", "/prm/rest/subscribers/*/payments/*")) {
            mine(c);
            JsonObject summary = ledger(c).deepCopy();
            double balance = 0;
            for (JsonObject item : list(summary.getAsJsonArray("accountItems"))) balance += item.get("adjAmount").getAsDouble();
            balance = Math.round(balance * 100) / 100.0;
            summary.addProperty("adjAmtBalance", balance);
            summary.addProperty("amtBalance", balance);
            summary.addProperty("pending", 0);
            summary.add("pendingPayments", new JsonArray());
            return summary;
        }
        if (c.is("POST", "/prm/rest/subscribers/*/online_payments/cc/*")) {
            mine(c);
            JsonObject p = c.json();
            String card = cardTokens.get(str(p, "account")), expiry = String.valueOf(str(p, "expiry"));
            int cents = num(p, "amount");
            // Approval needs only a known token, a positive amount and an unexpired MMYY date; a
            // real card gateway also asks the issuer, so declines for funds or limits never happen
            // here.
            boolean ok = card != null && cents > 0 && expiry.matches("(0[1-9]|1[0-2])\\d\\d")
                && !YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now());
            if (ok) credit(ledger(c), "Card payment ending " + card.substring(card.length() - 4), cents / 100.0);
            return obj("status", ok ? 2 : 3);
        }
        if (c.is("POST", "/prm/rest/subscribers/*/online_payments/*")) {
            mine(c);
            JsonObject p = c.json();
            ledger(c).getAsJsonArray("plugAndPay").add(p);
            if (num(p, "status") == 2) credit(ledger(c), "Card payment " + str(p, "cardNumber"), p.get("authorized").getAsDouble());
            return null;
        }
        if (c.is("GET", "/prm/rest/subscribers/*/secureMsgs/messagethreads/*")) {
            User u = mine(c);
            JsonArray list = new JsonArray(), people = new JsonArray();
            for (JsonObject t : list(threads))
                if (num(t, "subscriberIdx") == c.i(0) && num(t, "apiUserIdx") == u.idx()) {
                    JsonObject view = view(t);
                    list.add(view);
                    for (JsonElement p : view.getAsJsonObject("participants").getAsJsonArray("entry")) if (!people.contains(p)) people.add(p);
                }
            return obj("apiSecureMsgThread", list, "participants", obj("entry", people));
        }
        if (c.is("POST", "/prm/rest/subscribers/*/secureMsgs/messagethreads/*")) {
            User u = mine(c);
            JsonObject m = c.json(), t = thread(c.i(0), u, str(m, "subject"));
            post(t, m, 1, num(t, "userIdx"));
            return view(t);
        }
        if (c.is("POST", "/prm/rest/subscribers/*/secureMsgs/messagethreads/*/thread/*")) {
            JsonObject t = thread(c, mine(c));
            return post(t, c.json(), 1, num(t, "userIdx"));
        }
        if (c.is("PUT", "/prm/rest/subscribers/*/secureMsgs/messagethreads/*/thread/*")) {
            JsonObject t = thread(c, mine(c));
            for (JsonObject m : list(t.getAsJsonArray("apiSecureMsg")))
                if (num(m, "destination") == 2 && !m.has("readDateTime")) {
                    m.addProperty("readDateTime", now());
                    m.add("readBy", t.get("userIdx"));
                }
            return null;
        }
        if (c.is("GET", "/prm/rest/search/*")) {
            // The search term is ignored and distance is always 0, so every practice comes back; a
            // real search filters by the query and measures distance from the caller.
            JsonArray results = new JsonArray();
            for (JsonObject p : practices.values()) {
                JsonObject l = list(p.getAsJsonArray("locations")).get(0);
                results.add(obj("subscriberIdx", p.get("subscriberIdx"), "subscriberName", p.get("practiceName"), "subscriberEmail", p.get("emailAddress"),
                    "title", p.get("practiceName"), "subTitle", p.get("title"), "providerFirstName", p.get("subFirstName"),
                    "providerLastName", p.get("subLastName"), "profileImageURL", l.get("locationPhoto"), "locationName", l.get("name"),
                    "locationAddress1", l.get("locAddress1"), "locationAddress2", l.get("locAddress2"), "locationCity", l.get("locCity"),
                    "locationState", l.get("locState"), "locationZip", l.get("locZip"), "locationPhone", l.get("locPhoneNumber"),
                    "locationLatitude", str(l, "locLatitude"), "locationLongitude", str(l, "locLongitude"), "distanceFromLocation", 0,
                    "favorite", "false", "numRatings", 0, "rating", 0));
            }
            return obj("placeholderProfileImage", url(placeholder), "searchResults", results);
        }
        if (c.is("POST", "/prm/download/*")) {
            auth(c);
            JsonObject f = files.get(c.i(0));
            byte[] data = c.parts().get("attachment");
            if (f == null) throw new Fail(404, "no such file");
            if (data == null) throw new Fail(400, "attachment part missing");
            blobs.put(c.i(0), new Blob(sniff(data), data));
            if (!f.has("fileSizeBytes")) f.addProperty("fileSizeBytes", data.length);
            return null;
        }
        if (c.is("GET", "/prm/download/*")) {
            Blob b = blobs.get(c.i(0));
            if (b == null) throw new Fail(404, "no such file");
            if (files.containsKey(c.i(0))) auth(c);
            return b;
        }
        if (c.is("GET", "/scheduling/api/subscriber/*/appointmentTypes")) return offered(c, "type", "types", "code");
        if (c.is("GET", "/scheduling/api/subscriber/*/locations")) return offered(c, "location", "locations", "id");
        if (c.is("GET", "/scheduling/api/subscriber/*/providers")) return offered(c, "provider", "providers", "id");
        if (c.is("GET", "/scheduling/api/subscriber/*/appointments")) {
            JsonArray list = new JsonArray();
            for (JsonObject s : slots(c.i(0), c.q.get("typeCode"), c.q.get("providerIdx"), c.q.get("locationIdx"), Integer.parseInt(c.q.get("month"))))
                list.add(s);
            return list;
        }
        if (c.is("POST", "/scheduling/api/prm/subscriber/*/appointments")) {
            User u = auth(c);
            int sid = linked(u, c.i(0));
            JsonObject b = c.json(), slot = b.getAsJsonObject("appointment");
            int patient = num(b, "userIdx");
            if (!u.patients.contains(patient) || num(patients.get(patient), "subscriberIdx") != sid) throw new Fail(403, "not your patient");
            ZonedDateTime at = OffsetDateTime.parse(str(slot, "time")).toZonedDateTime();
            String type = str(slot, "typeCode"), provider = str(slot, "providerIdx");
            boolean free = false;
            for (JsonObject s : slots(sid, type, provider, str(slot, "locationIdx"), at.getMonthValue()))
                free |= OffsetDateTime.parse(str(s, "time")).toInstant().equals(at.toInstant());
            if (!free) throw new Fail(410, "this time is no longer available");
            int typeIdx = 1;
            for (JsonObject t : list(schedules.get(sid).getAsJsonArray("types"))) if (!str(t, "code").equals(type)) typeIdx++; else break;
            book(obj("apptIdx", ++nextIdx, "subscriberIdx", sid, "userIdx", patient, "locationIdx", num(slot, "locationIdx"),
                "providerIdx", Integer.parseInt(provider), "typeIdx", typeIdx, "time", str(slot, "time"), "confirmed", false));
            return null;
        }
        if (c.is("GET", "/cardsecure/cs")) {
            String number = String.valueOf(c.q.get("data")).replace(" ", "");
            if (!"CE".equals(c.q.get("action")) || !luhn(number)) throw new Fail(400, "action=CE&data=");
            String token = "9" + String.format("%011d", (random.nextLong() & Long.MAX_VALUE) % 100000000000L) + number.substring(number.length() - 4);
            cardTokens.put(token, number);
            return new Blob("text/html", ("action=CE&data=" + token).getBytes(UTF_8));
        }
        // The /standin routes are test hooks with no portal counterpart: they mark a user
        // verified, read back pending codes, and add a reply from the practice to a thread.
        if (c.is("POST", "/standin/verify")) {
            named(c.q.get("user")).json.addProperty("verified", true);
            return null;
        }
        if (c.is("GET", "/standin/mail")) {
            User u = named(c.q.get("user"));
            return obj("verificationCode", u.code, "passwordKey", u.key);
        }
        if (c.is("POST", "/standin/reply")) {
            for (JsonObject t : list(threads))
                if (num(t, "portalMsgThreadIdx") == Integer.parseInt(c.q.get("thread"))) return post(t, obj("message", c.text()), 2, num(t, "subscriberIdx"));
            throw new Fail(404, "no such thread");
        }
        throw new Fail(404, "no such endpoint");
    }

    Object createUser(JsonObject j) {
        String name = str(j, "userName"), password = str(j, "password");
        if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) throw new Fail(400, "userName and password are required");
        if (users.containsKey(name.toLowerCase())) throw new Fail(409, "user name taken");
        for (User o : users.values())
            if (String.valueOf(str(j, "firstName")).equalsIgnoreCase(str(o.json, "firstName")) && String.valueOf(str(j, "lastName")).equalsIgnoreCase(str(o.json, "lastName"))
                && String.valueOf(str(j, "birthdate")).equals(str(o.json, "birthdate")))
                throw new Fail(400, "1001 An account with this personal information already exists");
        j.addProperty("apiUserIdx", ++nextIdx);
        j.addProperty("active", true);
        j.addProperty("verified", false);
        j.addProperty("created", now());
        addUser(j);
        return null;
    }

    User addUser(JsonObject j) {
        User u = new User();
        u.password = str(j, "password");
        j.remove("password");
        u.json = j;
        users.put(str(j, "userName").toLowerCase(), u);
        return u;
    }

    User auth(Call c) {
        String h = c.x.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
            int i = pair.indexOf(':');
            User u = i < 0 ? null : users.get(pair.substring(0, i).toLowerCase());
            if (u != null && u.password.equals(pair.substring(i + 1))) return u;
        }
        throw new Fail(401, "wrong user name or password");
    }

    User me(Call c, int arg) {
        User u = auth(c);
        if (c.i(arg) != u.idx()) throw new Fail(403, "not your account");
        return u;
    }

    User mine(Call c) {
        User u = me(c, 1);
        linked(u, c.i(0));
        return u;
    }

    User named(String name) {
        User u = name == null ? null : users.get(name.toLowerCase());
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    Set<Integer> subscribers(User u) {
        Set<Integer> subs = new LinkedHashSet<>();
        for (int p : u.patients) subs.add(num(patients.get(p), "subscriberIdx"));
        return subs;
    }

    int linked(User u, int sid) {
        if (!subscribers(u).contains(sid)) throw new Fail(404, "practice not linked");
        return sid;
    }

    void mail(User u, String what) {
        // Unlike a real portal, which must reach the user by email, nothing leaves the process:
        // the text is only printed, and tests read codes back through /standin/mail.
        System.out.println("[stand-in mail to " + str(u.json, "userName") + "] " + what);
    }

    JsonObject card(Call c) {
        User u = me(c, 0);
        for (JsonObject card : list(cards))
            if (num(card, "userInsuranceCardIdx") == c.i(1) && num(card, "apiUserIdx") == u.idx()) return card;
        throw new Fail(404, "no such card");
    }

    void cardImages(JsonObject card, Map<String, byte[]> parts) {
        for (String side : new String[]{"front", "back"}) {
            byte[] data = parts.get(side + "Image");
            if (data == null) throw new Fail(400, side + "Image part missing");
            card.addProperty(side + "ImageUrl", url(store(data)));
            card.addProperty(side + "FileSize", data.length);
        }
    }

    JsonObject ledger(Call c) {
        JsonObject l = ledgers.get(c.i(0) + "/" + c.i(1));
        if (l == null) ledgers.put(c.i(0) + "/" + c.i(1), l = obj("accountItems", new JsonArray(), "plugAndPay", new JsonArray()));
        return l;
    }

    void credit(JsonObject ledger, String description, double amount) {
        ledger.getAsJsonArray("accountItems").add(obj("description", description, "createdDate", now(), "adjAmount", -amount));
    }

    JsonObject thread(int sid, User u, String subject) {
        int patient = 0;
        for (int p : u.patients) if (patient == 0 && num(patients.get(p), "subscriberIdx") == sid) patient = p;
        JsonObject t = obj("portalMsgThreadIdx", ++nextIdx, "userIdx", patient, "subscriberIdx", sid, "apiUserIdx", u.idx(),
            "subject", subject, "apiSecureMsg", new JsonArray());
        threads.add(t);
        return t;
    }

    JsonObject thread(Call c, User u) {
        for (JsonObject t : list(threads))
            if (num(t, "portalMsgThreadIdx") == c.i(2) && num(t, "subscriberIdx") == c.i(0) && num(t, "apiUserIdx") == u.idx()) return t;
        throw new Fail(404, "no such thread");
    }

    JsonObject post(JsonObject t, JsonObject in, int destination, int sentBy) {
        int idx = ++nextIdx;
        JsonArray attached = new JsonArray();
        if (in.has("apiSecureFile"))
            for (JsonObject f : list(in.getAsJsonArray("apiSecureFile"))) {
                int id = ++nextIdx;
                f.addProperty("secureFileIdx", id);
                f.addProperty("portalMsgIdx", idx);
                f.addProperty("link", url(id));
                f.addProperty("createdDate", now());
                if (!f.has("title")) f.add("title", f.get("fileName"));
                files.put(id, f);
                attached.add(f);
            }
        JsonObject m = obj("portalMsgIdx", idx, "portalMsgThreadIdx", t.get("portalMsgThreadIdx"), "apiUserIdx", t.get("apiUserIdx"),
            "subscriberIdx", t.get("subscriberIdx"), "subject", t.get("subject"), "message", in.get("message"), "destination", destination,
            "sentBy", sentBy, "sentDateTime", now(), "apiSecureFile", attached);
        t.getAsJsonArray("apiSecureMsg").add(m);
        return m;
    }

    JsonObject view(JsonObject t) {
        JsonObject v = t.deepCopy();
        JsonArray messages = v.getAsJsonArray("apiSecureMsg");
        int unread = 0;
        for (JsonObject m : list(messages)) if (num(m, "destination") == 2 && !m.has("readDateTime")) unread++;
        JsonObject patient = patients.get(num(t, "userIdx")), practice = practices.get(num(t, "subscriberIdx"));
        v.addProperty("msgCount", messages.size());
        v.addProperty("unreadMsgCount", unread);
        v.addProperty("flaggedMsgCount", 0);
        if (messages.size() > 0) {
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            v.add("lastMsgDateTime", last.get("sentDateTime"));
            v.add("lastMsgSentBy", last.get("sentBy"));
            v.addProperty("lastMsgSentByName", num(last, "destination") == 2 ? str(practice, "practiceName") : str(patient, "firstName") + " " + str(patient, "lastName"));
        }
        JsonArray people = new JsonArray();
        people.add(obj("key", num(t, "userIdx"), "value", str(patient, "firstName") + " " + str(patient, "lastName")));
        people.add(obj("key", num(t, "subscriberIdx"), "value", str(practice, "practiceName")));
        v.add("participants", obj("entry", people));
        return v;
    }

    List<JsonObject> rows(int sid, String type, String provider, String location) {
        JsonObject s = schedules.get(sid);
        if (s == null) throw new Fail(404, "no online scheduling at this practice");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : list(s.getAsJsonArray("rows")))
            if ((type == null || type.equals(str(r, "type"))) && (provider == null || provider.equals(str(r, "provider")))
                && (location == null || location.equals(str(r, "location")))) rows.add(r);
        return rows;
    }

    JsonArray offered(Call c, String key, String list, String id) {
        Set<String> keep = new HashSet<>();
        for (JsonObject r : rows(c.i(0), c.q.get("typeCode"), c.q.get("providerIdx"), c.q.get("locationIdx"))) keep.add(str(r, key));
        JsonArray out = new JsonArray();
        for (JsonObject e : list(schedules.get(c.i(0)).getAsJsonArray(list))) if (keep.contains(str(e, id))) out.add(e);
        return out;
    }

    List<JsonObject> slots(int sid, String type, String provider, String location, int month) {
        ZoneId zone = ZoneId.of(str(practices.get(sid), "timeZoneID"));
        LocalDate today = LocalDate.now(zone);
        YearMonth ym = YearMonth.of(today.getYear(), month);
        if (ym.isBefore(YearMonth.from(today))) ym = ym.plusYears(1);
        List<JsonObject> slots = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonObject r : rows(sid, type, provider, location))
            for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1))
                if (str(r, "days").contains("" + d.getDayOfWeek().getValue()))
                    for (LocalTime t = LocalTime.of(num(r, "from"), 0); t.getHour() < num(r, "to"); t = t.plusMinutes(num(r, "minutes"))) {
                        ZonedDateTime at = ZonedDateTime.of(d, t, zone);
                        if (at.isAfter(ZonedDateTime.now()) && !booked.contains(str(r, "provider") + "@" + at.toInstant()) && seen.add(iso(at)))
                            slots.add(obj("time", iso(at), "typeCode", r.get("type"), "providerIdx", r.get("provider"),
                                "locationIdx", r.get("location"), "minutes", r.get("minutes")));
                    }
        return slots;
    }

    void book(JsonObject a) {
        JsonObject patient = patients.get(num(a, "userIdx"));
        a.add("firstName", patient.get("firstName"));
        a.add("lastName", patient.get("lastName"));
        appointments.add(a);
        booked.add(num(a, "providerIdx") + "@" + OffsetDateTime.parse(str(a, "time")).toInstant());
    }

    void seed() throws IOException {
        JsonObject seed = GSON.fromJson(SEED.replace('\'', '"'), JsonObject.class);
        placeholder = store(png(0x9E9E9E));
        for (JsonObject p : list(seed.getAsJsonArray("practices"))) {
            int sid = num(p, "subscriberIdx"), colour = Integer.parseInt(str(p, "themeColor").substring(1), 16);
            JsonArray locations = new JsonArray();
            for (JsonObject l : list(p.getAsJsonArray("locations"))) {
                l.addProperty("locationPhoto", url(store(png(colour))));
                locations.add(obj("id", l.get("locationIdx"), "name", l.get("name"), "image", l.get("locationPhoto"), "timezone", p.get("timeZoneID"),
                    "address1", l.get("locAddress1"), "address2", l.get("locAddress2"), "city", l.get("locCity"), "state", l.get("locState"),
                    "zip", l.get("locZip")));
            }
            for (String key : new String[]{"patientSecureDocuments", "publicSecureDocuments"}) for (JsonObject f : list(p.getAsJsonArray(key))) {
                String type = str(f, "mimeType");
                byte[] data = type.startsWith("text/") ? str(f, "description").getBytes(UTF_8) : image(colour, type.substring(6));
                int id = store(data);
                if (key.startsWith("patient")) files.put(id, f);
                f.addProperty("secureFileIdx", id);
                f.addProperty("link", url(id));
                f.addProperty("fileSizeBytes", data.length);
                f.addProperty("createdDate", now());
            }
            JsonObject s = (JsonObject) p.remove("scheduling");
            if (s != null) {
                for (JsonObject provider : list(s.getAsJsonArray("providers"))) provider.addProperty("image", "/prm/download/" + store(png(colour)));
                s.add("locations", locations);
                schedules.put(sid, s);
            }
            practices.put(sid, p);
        }
        for (JsonObject p : list(seed.getAsJsonArray("patients"))) patients.put(num(p, "userIdx"), p);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("links").entrySet())
            links.put(e.getKey(), Arrays.asList(GSON.fromJson(e.getValue(), Integer[].class)));
        for (JsonObject j : list(seed.getAsJsonArray("users"))) {
            j.addProperty("created", now());
            User u = addUser(j);
            u.patients.addAll(Arrays.asList(GSON.fromJson(j.remove("patients"), Integer[].class)));
        }
        for (JsonObject a : list(seed.getAsJsonArray("appointments"))) {
            ZoneId zone = ZoneId.of(str(practices.get(num(a, "subscriberIdx")), "timeZoneID"));
            a.addProperty("time", iso(ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS).plusDays(num(a, "days")).withHour(num(a, "hour"))));
            a.remove("days");
            a.remove("hour");
            book(a);
        }
        JsonObject ledger = obj("accountItems", new JsonArray(), "plugAndPay", new JsonArray());
        for (JsonObject item : list(seed.getAsJsonArray("ledger"))) {
            item.addProperty("createdDate", iso(ZonedDateTime.now().plusDays(num(item, "days"))));
            item.remove("days");
            ledger.getAsJsonArray("accountItems").add(item);
        }
        ledgers.put("1/100", ledger);
        post(thread(1, named(USER), "Welcome"), obj("message", "Welcome to the patient portal. Reply here with any questions."), 2, 1);
    }

    int store(byte[] data) {
        blobs.put(++nextIdx, new Blob(sniff(data), data));
        return nextIdx;
    }

    String url(int id) { return base + "/prm/download/" + id; }

    static String sniff(byte[] d) {
        return d.length > 1 && d[0] == (byte) 0x89 && d[1] == 'P' ? "image/png" : d.length > 1 && d[0] == (byte) 0xFF && d[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
    }

    static byte[] png(int rgb) throws IOException { return image(rgb, "png"); }

    static byte[] image(int rgb, String format) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? rgb : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = (n.charAt(n.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        return sum % 10 == 0;
    }

    static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String now() { return iso(ZonedDateTime.now()); }

    static String iso(ZonedDateTime t) { return t.truncatedTo(ChronoUnit.SECONDS).format(ISO); }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) { return o.get(key).getAsInt(); }

    static List<JsonObject> list(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }
}
