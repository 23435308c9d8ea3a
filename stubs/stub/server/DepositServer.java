/*
 * Stand-in for the remote check-deposit SOAP service that com.paypal.api.BravaRaClient posts to
 * (and that com.calnetra.client.SoapRequestSender can call with a SOAPAction). It keeps, per phone
 * key, the user (the accepted EULA), the uploaded images and the deposits in memory
 * and answers every operation from them. Bound to 127.0.0.1; start it with
 * `java -cp target/classes stub.server.DepositServer [port]` or in-process with new DepositServer(0).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every request runs through one synchronized handler, so calls never interleave and the account
 * map and both counters need no other locking. The handler parses the envelope namespace-aware,
 * takes the first element in the Body as the operation and its direct child elements as a flat
 * name-to-text map, and refuses a non-empty SOAPAction header that names another operation. Any
 * exception becomes a 500 soap:Fault carrying its message. answer needs a phoneKey and creates
 * that key's Account on first use. Every operation except the connection check echoes the token
 * back. Image and transaction ids count up from 1 across all accounts. A deposit needs an accepted
 * EULA, a stored side-1 front image, a stored side-2 rear image and a positive amount. A number
 * that does not parse counts as 0.
 */
public final class DepositServer {

    public static final String NAMESPACE = "http://www.depositvendor.example/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /** RequestResult values: 0 done, -1 refused. */
    private static final int OK = 0;
    private static final int REFUSED = -1;

    private static final class Image {
        final int side;
        final byte[] bytes;

        Image(int side, byte[] bytes) {
            this.side = side;
            this.bytes = bytes;
        }
    }

    private static final class Deposit {
        final int transactionId;
        final int amount;
        final String frontImage;
        final String rearImage;
        final String submitted = LocalDateTime.now().withNano(0).toString();

        Deposit(int transactionId, int amount, String frontImage, String rearImage) {
            this.transactionId = transactionId;
            this.amount = amount;
            this.frontImage = frontImage;
            this.rearImage = rearImage;
        }
    }

    /** What the service keeps for one phone key. */
    private static final class Account {
        String eulaVersion;
        String eulaCreateDate;
        String eulaAcceptDate;
        final Map<String, Image> images = new HashMap<>();
        final List<Deposit> deposits = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private int nextImage = 1;
    private int nextTransaction = 1;

    public DepositServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DepositServer server = new DepositServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Deposit service on http://127.0.0.1:" + server.getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element operation = readOperation(exchange.getRequestBody().readAllBytes());
            String op = operation.getLocalName();
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (action != null && !action.replace("\"", "").isEmpty()
                    && !action.replace("\"", "").equals(NAMESPACE + op)) {
                throw new IllegalArgumentException("SOAPAction " + action + " does not name " + op);
            }
            Map<String, String> params = new HashMap<>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            body = "<" + op + "Response xmlns='" + NAMESPACE + "'>" + answer(op, params) + "</" + op + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='" + SOAP_NS + "'><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The first element inside soap:Body: its name is the operation, its children the parameters. */
    private static Element readOperation(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        Node body = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No operation in soap:Body");
    }

    private String answer(String op, Map<String, String> params) {
        String token = params.getOrDefault("token", "");
        String phoneKey = params.getOrDefault("phoneKey", "");
        if (phoneKey.isEmpty()) {
            throw new IllegalArgumentException("phoneKey missing");
        }
        Account account = accounts.computeIfAbsent(phoneKey, k -> new Account());
        String session = field("PayPalToken", token);
        switch (op) {
            case "CheckConnectionPayPal":
                return field("CheckConnectionPayPalResult", "true");
            case "LoginUserPayPal":
                return user(account, session);
            case "LoginUserTransactionListPayPal":
                return user(account, session) + result(OK) + session + list(account);
            case "UpdateEulaVersionPayPal":
                account.eulaVersion = params.get("eulaVersion");
                account.eulaCreateDate = params.get("eulaCreateDate");
                account.eulaAcceptDate = params.get("eulaAcceptDate");
                return result(OK) + session;
            case "InsertImagePayPal":
                return insertImage(account, params) + session;
            case "DepositCheckPayPal":
                return depositCheck(account, params) + session;
            case "TransactionListPayPal":
                return result(OK) + session + list(account);
            case "RetrieveImagePayPal":
                return retrieveImage(account, params) + session;
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    private static String user(Account account, String session) {
        StringBuilder out = new StringBuilder("<LoginUserPayPal>").append(result(OK)).append(session);
        if (account.eulaVersion != null) {
            out.append(field("EulaVersion", account.eulaVersion)).append(field("EulaCreateDate", account.eulaCreateDate))
                    .append(field("EulaAcceptDate", account.eulaAcceptDate));
        }
        return out.append("</LoginUserPayPal>").toString();
    }

    private String insertImage(Account account, Map<String, String> params) {
        int side = parseInt(params.get("side"));
        byte[] bytes = Base64.getMimeDecoder().decode(params.getOrDefault("base64Image", ""));
        if ((side != 1 && side != 2) || bytes.length == 0) {
            return result(REFUSED);
        }
        String id = "IMG" + nextImage++;
        account.images.put(id, new Image(side, bytes));
        return result(OK) + field("Token", id);
    }

    private String depositCheck(Account account, Map<String, String> params) {
        String front = params.get("frontImageToken");
        String rear = params.get("rearImageToken");
        int amount = parseInt(params.get("amount"));
        String refusal = null;
        if (account.eulaVersion == null) {
            refusal = "EULA not accepted";
        } else if (!account.images.containsKey(front) || account.images.get(front).side != 1) {
            refusal = "Unknown front image " + front;
        } else if (!account.images.containsKey(rear) || account.images.get(rear).side != 2) {
            refusal = "Unknown rear image " + rear;
        } else if (amount <= 0) {
            refusal = "Invalid amount";
        }
        if (refusal != null) {
            return result(REFUSED) + field("IQAPassed", "false") + field("IQAMessage", refusal)
                    + field("SummaryStatus", "Refused") + field("DetailedStatus", refusal);
        }
        Deposit deposit = new Deposit(nextTransaction++, amount, front, rear);
        account.deposits.add(deposit);
        return result(OK) + item(deposit);
    }

    private String retrieveImage(Account account, Map<String, String> params) {
        int transactionId = parseInt(params.get("transactionId"));
        int imageType = parseInt(params.get("imageType"));
        for (Deposit deposit : account.deposits) {
            if (deposit.transactionId == transactionId && (imageType == 1 || imageType == 2)) {
                Image image = account.images.get(imageType == 1 ? deposit.frontImage : deposit.rearImage);
                return result(OK) + field("Image", Base64.getMimeEncoder().encodeToString(image.bytes));
            }
        }
        return result(REFUSED);
    }

    private static String list(Account account) {
        StringBuilder out = new StringBuilder("<TransactionStatusList>");
        for (Deposit deposit : account.deposits) {
            out.append("<TransactionStatusItemPayPal>").append(item(deposit)).append("</TransactionStatusItemPayPal>");
        }
        return out.append("</TransactionStatusList>").toString();
    }

    private static String item(Deposit deposit) {
        return field("TransactionID", String.valueOf(deposit.transactionId))
                + field("EnteredAmountInCents", String.valueOf(deposit.amount)) + field("Category", "1")
                + field("IQAPassed", "true") + field("SubmittedDate", deposit.submitted)
                + field("IQAMessage", "Image quality passed") + field("SummaryStatus", "Submitted")
                + field("DetailedStatus", "Awaiting review");
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String result(int code) {
        return field("RequestResult", String.valueOf(code));
    }

    private static String field(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
