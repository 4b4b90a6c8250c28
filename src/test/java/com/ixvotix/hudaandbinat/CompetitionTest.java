/*
 * Drives the three competition screens against the test server: today's question with its answer
 * form, the past-questions list and the winners list. Each test first registers and logs in a
 * user, then taps a home button and polls until that screen's data arrives. Accepted answers are
 * read back from server.answers. Preferences stored under sizetext are edited before a screen
 * opens, to change what the app sends or shows.
 */
package com.ixvotix.hudaandbinat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

public class CompetitionTest extends AppTestBase {

    /**
     * Registers first so the login sent through the form can succeed; logIn returns only once the
     * home screen shows.
     */
    private MainActivity loggedIn() throws Exception {
        registerUser("sara@mail.example", "secret1");
        return logIn("sara@mail.example", "secret1");
    }

    /** Restarts the stand-in with no questions and no winners. */
    private void withNothingPublished() throws Exception {
        // Must run before loggedIn, so that registration and login go to the restarted server.
        Path empty = Files.createTempFile("competition", ".json");
        Files.write(empty, "{\"countries\": [], \"questions\": [], \"winners\": []}".getBytes(StandardCharsets.UTF_8));
        // The server from startServer is stopped first, and the field is reassigned so that
        // stopServer later stops the new one.
        server.stop();
        server = ApiServer.start(empty.toString());
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static MainActivity openQuestion(MainActivity activity) throws InterruptedException {
        tap(activity.findViewById(R.id.today));
        // The question text turning non-empty marks the end of the fetch. With no question this
        // wait would never pass, so the empty-data test waits on other views.
        idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.cur_qus).length() > 0);
        return activity;
    }

    @Test
    public void todaysQuestionTakesAnAnswer() throws Exception {
        MainActivity activity = openQuestion(loggedIn());
        // The question text and the visible answer bar come from the server's default data, and
        // the no-question notice stays hidden.
        assertEquals("في اي شهر فرض الصيام؟", text(activity.getWindow().getDecorView(), R.id.cur_qus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customactionbar2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNo).getVisibility());

        type(activity.getWindow().getDecorView(), R.id.ans_qus, "رمضان");
        tap(activity.findViewById(R.id.send_ans));
        AlertDialog thanks = awaitDialog();
        assertEquals("شكرا تمت ارسال اجابتك بنجاح", messageOf(thanks));
        // The server records the answer under a key for this user and question; after login the
        // stored user id is 1, as LoginTest checks.
        assertEquals("رمضان", server.answers.get("1|13"));
        // The thanks dialog's negative button must clear the answer field.
        tap(thanks.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.ans_qus));
    }

    @Test
    public void aQuotedStoredUserIdStillSendsTheAnswer() throws Exception {
        MainActivity activity = loggedIn();
        SharedPreferences settings = activity.getSharedPreferences("sizetext", 0);
        // Wraps the stored id in double-quote characters. The answer must still be recorded under
        // the same key as with the plain id.
        settings.edit().putString("uid", "\"" + settings.getString("uid", "") + "\"").commit();
        openQuestion(activity);
        type(activity.getWindow().getDecorView(), R.id.ans_qus, "رمضان");
        tap(activity.findViewById(R.id.send_ans));
        assertEquals("شكرا تمت ارسال اجابتك بنجاح", messageOf(awaitDialog()));
        assertEquals("رمضان", server.answers.get("1|13"));
    }

    @Test
    public void errorPagesInsteadOfJsonShowTheTechnicalError() throws Exception {
        MainActivity activity = openQuestion(loggedIn());
        type(activity.getWindow().getDecorView(), R.id.ans_qus, "رمضان");
        // Each status gets its own error server, and the typed answer stays in place, so each tap
        // sends again.
        for (int status : new int[] {422, 401, 404}) {
            serveErrorPage(status);
            tap(activity.findViewById(R.id.send_ans));
            AlertDialog dialog = awaitDialog();
            assertEquals("technical error please contact the Administrator", messageOf(dialog));
            // The progress dialog shown during the send must be gone once the error dialog shows.
            assertTrue(ShadowDialog.getShownDialogs().stream()
                    .noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
            // Dismissed so that the next pass waits for a new showing dialog rather than returning
            // this one.
            dialog.dismiss();
        }
    }

    @Test
    public void blankAnswerIsNotSent() throws Exception {
        MainActivity activity = openQuestion(loggedIn());
        // Spaces alone must be refused just like an empty answer.
        type(activity.getWindow().getDecorView(), R.id.ans_qus, "   ");
        tap(activity.findViewById(R.id.send_ans));
        // Read at once without waiting, because the check runs in the click handler before any
        // request.
        assertEquals("الرجاء ادخال اجابة", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(server.answers.isEmpty());
    }

    @Test
    public void answerWithoutLoginShowsServerRefusal() throws Exception {
        MainActivity activity = loggedIn();
        // Clearing sizetext drops the stored id and token, so the message that shows is the
        // server's refusal.
        activity.getSharedPreferences("sizetext", 0).edit().clear().commit();
        openQuestion(activity);
        type(activity.getWindow().getDecorView(), R.id.ans_qus, "رمضان");
        tap(activity.findViewById(R.id.send_ans));
        assertEquals("الرجاء تسجيل الدخول اولاً", messageOf(awaitDialog()));
        assertTrue(server.answers.isEmpty());
    }

    @Test
    public void afterTheTimeTheButtonSendsNothing() throws Exception {
        MainActivity activity = loggedIn();
        // A lastTime of 0 makes the screen treat the answer time as over, which the button text
        // then shows.
        activity.getSharedPreferences("sizetext", 0).edit().putString("lastTime", "0").commit();
        openQuestion(activity);
        Button send = activity.findViewById(R.id.send_ans);
        assertEquals("انتهى الزمن المحدد للاجابه", String.valueOf(send.getText()));
        type(activity.getWindow().getDecorView(), R.id.ans_qus, "رمضان");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(send);
        // The same latest dialog before and after the tap proves that the click opened no dialog
        // at all, not even a validation one.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.answers.isEmpty());
    }

    @Test
    public void pastQuestionsListWithTheirAnswers() throws Exception {
        MainActivity activity = loggedIn();
        tap(activity.findViewById(R.id.questions));
        ListView list = activity.findViewById(R.id.listView1);
        // The adapter is set only when the fetch returns, so its presence marks the end of
        // loading.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 1, the second
        // item. Its day 2 appears as the prefix plus 2.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("كم عدد اركان الاسلام؟", text(row, R.id.title));
        assertEquals("خمسة", text(row, R.id.qus));
        assertEquals("اليوم 2", text(row, R.id.day));
        // Position 0 shows a different answer, which shows that each row reads its own item.
        assertEquals("سورة البقرة", text(list.getAdapter().getView(0, null, list), R.id.qus));
    }

    @Test
    public void winnersListWithCountryAndDay() throws Exception {
        MainActivity activity = loggedIn();
        tap(activity.findViewById(R.id.winners));
        ListView list = activity.findViewById(R.id.listView1);
        idleUntil(() -> list.getAdapter() != null);
        // Both list screens share listView1 and the title view, so the title text is what tells
        // the winners screen apart.
        assertEquals("الفائزون", text(activity.getWindow().getDecorView(), R.id.textView1));
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("احمد علي", text(row, R.id.name));
        assertEquals("مصر", text(row, R.id.country));
        assertEquals("اليوم 1", text(row, R.id.day));
    }

    @Test
    public void withNothingPublishedEachScreenShowsItsEmptyView() throws Exception {
        withNothingPublished();
        MainActivity activity = loggedIn();

        tap(activity.findViewById(R.id.today));
        idleUntil(() -> activity.findViewById(R.id.textViewNo).getVisibility() == View.VISIBLE);
        // With no question, the answer bar is hidden and the notice shows instead.
        assertEquals(View.GONE, activity.findViewById(R.id.customactionbar2).getVisibility());

        for (int screen : new int[] {R.id.questions, R.id.winners}) {
            // Back pops the previous screen off the back stack so the home buttons are shown
            // again, and the idle runs the pop.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            tap(activity.findViewById(screen));
            // progressBar1 turns INVISIBLE, not GONE, when loading ends, so the wait checks that
            // exact value.
            idleUntil(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
            // An empty reply leaves the adapter unset and shows emptyElement in its place.
            assertNull(((ListView) activity.findViewById(R.id.listView1)).getAdapter());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyElement).getVisibility());
        }
    }
}
