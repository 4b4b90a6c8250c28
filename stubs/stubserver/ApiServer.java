/*
 * Stand-in for the app's web API on competition.example and portal.example, which can't be had
 * here. It serves both names on 127.0.0.1, port 80 (http) and 443 (https, with the key pair made
 * at build time). Countries, questions and winners come from a data file read at start; users,
 * tokens and answers live in memory. The tests start it, and the JVM's hosts file points the two
 * names at this machine.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final JSONArray countries, questions, winners;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** "user id|token" of every login. */
    private final Set<String> logins = new HashSet<>();
    /** Answers by "user id|question id". */
    public final Map<String, String> answers = new HashMap<>();
    private final HttpServer http;
    private final HttpsServer https;

    /** Reads the data file and serves it, until stop(). */
    public static ApiServer start(String dataPath) throws Exception {
        return new ApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)),
                StandardCharsets.UTF_8)));
    }

    private ApiServer(JSONObject data) throws Exception {
        countries = data.getJSONArray("countries");
        questions = data.getJSONArray("questions");
        winners = data.getJSONArray("winners");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = httpsServer();
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** An https server on 127.0.0.1:443 with the key pair made at build time, not started. */
    public static HttpsServer httpsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        Object reply;
        try {
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Object[] result = route(exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getPath(),
                    request, exchange.getRequestHeaders().getFirst("Authorization"));
            code = (Integer) result[0];
            reply = result[1];
        } catch (JSONException e) {
            code = 400;
            reply = "{\"error\": \"bad request\"}";
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // No connection outlives a server, so one test's server never answers for the next.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String request, JSONObject body, String authorization) throws JSONException {
        switch (request) {
            case "GET portal.example/api/site/countries":
                return reply(200, countries);
            case "POST portal.example/api/v2/auth/register":
                return register(body);
            case "POST competition.example/api/v2/auth/login":
                return login(body.optString("email"), body.optString("password"));
            case "POST competition.example/api/v2/password/email":
                if (!users.containsKey(body.optString("email"))) {
                    return unknownEmail();
                }
                return reply(200, new JSONObject().put("message",
                        "تم ارسال رابط استعادة كلمة المرور الى " + body.optString("email")));
            case "GET competition.example/api/site/question":
                JSONObject open = openQuestion();
                if (open == null) {
                    return noOpenQuestion();
                }
                return reply(200, new JSONObject().put("question", open.getString("question"))
                        .put("day", open.getInt("day")));
            case "GET competition.example/api/site/questions":
                JSONArray published = new JSONArray();
                for (int i = 0; i < questions.length(); i++) {
                    if (!questions.getJSONObject(i).isNull("answer")) {
                        published.put(questions.getJSONObject(i));
                    }
                }
                return reply(200, published);
            case "GET competition.example/api/site/winners":
                return reply(200, winners);
            case "POST competition.example/api/v2/forms/competition_answer":
                return answer(authorization, body.optString("answer"));
            default:
                return reply(404, new JSONObject().put("message", "not found"));
        }
    }

    private Object[] register(JSONObject body) throws JSONException {
        String email = body.optString("email");
        String password = body.optString("password");
        JSONObject error = new JSONObject();
        if (!EMAIL.matcher(email).matches()) {
            error.put("email", new JSONArray().put("البريد الالكتروني غير صحيح"));
        } else if (users.containsKey(email)) {
            error.put("email", new JSONArray().put("البريد الالكتروني مسجل مسبقاً"));
        }
        JSONArray passwordErrors = new JSONArray();
        if (password.length() < 6) {
            passwordErrors.put("كلمة المرور يجب ان تكون 6 احرف على الاقل");
        }
        if (!password.equals(body.optString("password_confirmation"))) {
            passwordErrors.put("تأكيد كلمة المرور غير مطابق");
        }
        if (passwordErrors.length() > 0) {
            error.put("password", passwordErrors);
        }
        if (error.length() > 0) {
            return reply(422, new JSONObject().put("error", error));
        }
        JSONObject user = new JSONObject().put("id", users.size() + 1).put("name", body.optString("name"))
                .put("email", email).put("telephone", body.optString("telephone"))
                .put("country", body.optString("country"));
        users.put(email, user);
        passwords.put(email, password);
        return reply(200, user);
    }

    private Object[] login(String email, String password) throws JSONException {
        JSONObject user = users.get(email);
        if (user == null) {
            return unknownEmail();
        }
        if (!password.equals(passwords.get(email))) {
            return reply(400, new JSONObject().put("error", "كلمة المرور غير صحيحة"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        logins.add(user.getInt("id") + "|" + token);
        return reply(200, new JSONObject().put("user_id", user.getInt("id")).put("access_token", token));
    }

    private Object[] answer(String authorization, String answer) throws JSONException {
        String login = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : "";
        if (!logins.contains(login)) {
            return reply(401, new JSONObject().put("error", "الرجاء تسجيل الدخول اولاً"));
        }
        JSONObject open = openQuestion();
        if (open == null) {
            return noOpenQuestion();
        }
        answers.put(login.split("\\|")[0] + "|" + open.getInt("id"), answer);
        return reply(200, new JSONObject().put("message", "تم استلام الاجابة"));
    }

    /** The question whose answer is not published yet, or null. */
    private JSONObject openQuestion() throws JSONException {
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).isNull("answer")) {
                return questions.getJSONObject(i);
            }
        }
        return null;
    }

    private Object[] unknownEmail() throws JSONException {
        return reply(422, new JSONObject().put("error", new JSONObject().put("email",
                new JSONObject().put("0", "لا يوجد مستخدم بهذا البريد الالكتروني"))));
    }

    private Object[] noOpenQuestion() throws JSONException {
        return reply(404, new JSONObject().put("message", "لا يوجد سؤال مفتوح حالياً"));
    }

    private static Object[] reply(int code, Object body) {
        return new Object[] {code, body};
    }
}
