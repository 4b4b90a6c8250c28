/*
 * Shared base for the Robolectric tests. Each test gets a fresh ApiServer loaded from the data
 * file named by the stub.data system property, and helpers drive the app's screens. Replies come
 * back on other threads and are posted to the main looper, so tests wait with idleUntil or
 * awaitDialog rather than idling once. tryLogIn, logIn, tap and type act on the live activity,
 * while registerUser seeds the server directly.
 */
package com.ixvotix.hudaandbinat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

/** Starts the stand-in server around each test and waits for its replies on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Tests that restart the server with other data reassign this field, so stopServer always
     * stops the current one.
     */
    protected ApiServer server;
    /**
     * Null until serveErrorPage runs; from then on it holds the server that answers every path
     * with HTML.
     */
    private HttpsServer errorPage;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(System.getProperty("stub.data"));
    }

    @After
    public void stopServer() {
        server.stop();
        if (errorPage != null) {
            errorPage.stop(0);
        }
    }

    /** Stops the stand-in; from then on every https call gets this status and a web page, not JSON. */
    protected void serveErrorPage(int status) throws Exception {
        // Stops the JSON server and any earlier error server, so calling this again in a loop
        // swaps one error status for the next.
        stopServer();
        errorPage = ApiServer.httpsServer();
        // The root context matches every path, so login, answer and forgot-password calls all get
        // the same page.
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Error</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Connection close makes each reply end its connection instead of keeping it open for
            // reuse.
            exchange.getResponseHeaders().set("Connection", "close");
            // The length is the byte count of the UTF-8 page, and the status is whatever the test
            // passes, such as 422 or 401.
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        errorPage.start();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline. With 20 ms sleeps this allows at most about 500 polls before the
        // test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task posted to the main looper so far, which is where the app's response
            // callbacks arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives the background threads time to finish and post their result before the next
            // idle.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for a result dialog to show (not a progress dialog) and returns it. */
    protected static AlertDialog awaitDialog() throws InterruptedException {
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so without this check the spinner shown while a
            // request runs would count as the result. A dialog dismissed in an earlier step is
            // skipped by isShowing.
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        // valueOf turns a missing message into the text null, so a failed assertion shows a value
        // instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Starts the app and taps login with the email and password typed into its form. */
    protected static MainActivity tryLogIn(String email, String password) {
        // By the time setup returns, the login fragment's fields can be found, which the typing
        // below needs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity.getWindow().getDecorView(), R.id.UserEmail, email);
        type(activity.getWindow().getDecorView(), R.id.UserPassWord, password);
        // Does not wait for the reply, so callers must idle or await a dialog afterwards.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    /** Logs in through the app's login form, up to the competition home. */
    protected static MainActivity logIn(String email, String password) throws InterruptedException {
        MainActivity activity = tryLogIn(email, password);
        // Success is judged by the home fragment replacing the form in the container, not by any
        // dialog.
        idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.nested_fragment_container) instanceof Competition_main);
        return activity;
    }

    /** Taps a view and lets the main looper run what the tap posted. */
    protected static void tap(View view) {
        view.performClick();
        // A tap that commits a fragment transaction only posts it. This idle makes the new screen
        // exist before the next findViewById.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Registers a user straight with the stand-in, as a user who signed up earlier would be. */
    protected static void registerUser(String email, String password) throws Exception {
        // Sent from the test thread over a blocking connection, outside the app and its looper.
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://portal.example/api/v2/auth/register").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("name", "مستخدم").put("email", email).put("password", password)
                    .put("password_confirmation", password).put("telephone", "0500000000")
                    .put("country", "1").toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode waits for the reply, and anything but 200 ends the test before any app
        // step runs.
        if (connection.getResponseCode() != 200) {
            fail("register: " + connection.getResponseCode());
        }
    }
}
