// Stand-in for the card gateway that practices paid by form post use (activity/PaymentProcessing): HTTPS on
// 127.0.0.1:443, reached through the hosts file (jdk.net.hosts.file) naming the gateway's host; answers url-encoded.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CardGateway implements HttpHandler {
    /** The next answer, where a test sets one; otherwise the card decides. */
    public static String reply;
    static HttpsServer server;

    public static synchronized void start(StandInServer portal) throws IOException {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(portal.server.getHttpsConfigurator());
        server.createContext("/payment/pnpremote.cgi", new CardGateway());
        server.start();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String exp = String.valueOf(form.get("card-exp")), out = reply;
        reply = null;
        // Approval rests only on the Luhn check and expiry; a real gateway also asks the card's
        // issuer.
        if (out == null)
            out = !StandInServer.luhn(String.valueOf(form.get("card-number")).replace(" ", "")) ? "FinalStatus=badcard&MErrMsg=Invalid+card+number"
                : !exp.matches("(0[1-9]|1[0-2])/\\d\\d") || YearMonth.of(2000 + Integer.parseInt(exp.substring(3)), Integer.parseInt(exp.substring(0, 2)))
                .isBefore(YearMonth.now()) ? "FinalStatus=badcard&MErrMsg=Card+expired" : "FinalStatus=success";
        byte[] body = out.getBytes(UTF_8);
        x.getResponseHeaders().add("Content-Type", "text/plain");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
