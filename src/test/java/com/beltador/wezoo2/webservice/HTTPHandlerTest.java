/*
 * Calls HTTPHandler's get, getCached and postCached against the backend and records each callback
 * in an Answer or a reference that waitFor polls. The tests require the callback to run on the
 * main thread with the signed-in user's data. An unknown endpoint or a stopped backend must give a
 * false flag, and the cached calls must keep the response text in a preference keyed by the full
 * URL.
 */
package com.beltador.wezoo2.webservice;

import android.os.Looper;

import com.beltador.wezoo2.AppTest;
import com.beltador.wezoo2.WZApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HTTPHandlerTest extends AppTest {
    private final WZApp app = (WZApp) RuntimeEnvironment.getApplication();

    private static class Answer {
        final boolean success;
        final JSONObject response;
        /**
         * Set on the thread that runs the constructor, which is the callback's thread, since
         * Answer is created inside the callback.
         */
        final Thread thread = Thread.currentThread();

        Answer(boolean success, JSONObject response) {
            this.success = success;
            this.response = response;
        }
    }

    private Answer get(String url) throws Exception {
        // An AtomicReference carries the answer from the callback to the polling test, whichever
        // thread calls back.
        AtomicReference<Answer> answer = new AtomicReference<>();
        HTTPHandler.instance(app).get(url, (success, response) -> answer.set(new Answer(success, response)));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void answersOnTheMainThreadForTheSignedInUser() throws Exception {
        signIn("anna@wezoo.example", "anna-pass");
        Answer answer = get("https://api.example/profile?feed=0");
        assertTrue(answer.success);
        assertSame(Looper.getMainLooper().getThread(), answer.thread);
        assertEquals(ANNA, answer.response.getJSONObject("data").getString("uid"));
    }

    @Test
    public void failuresReportFalse() throws Exception {
        signIn("anna@wezoo.example", "anna-pass");
        Answer unknown = get("https://api.example/no_such_endpoint");
        assertFalse(unknown.success);
        // With the backend stopped, the call must still answer through the callback, with false,
        // rather than never returning.
        backend.stop();
        assertFalse(get("https://api.example/profile?feed=0").success);
    }

    @Test
    public void cachedCallsKeepTheAnswerUnderTheUrl() throws Exception {
        signIn("ben@wezoo.example", "ben-pass");
        // Ben asks for Anna's profile; the preference key is the whole URL, including the query.
        String url = "https://api.service.example/profile?feed=0&uid=" + ANNA;
        AtomicReference<JSONObject> got = new AtomicReference<>();
        HTTPHandler.instance(app).getCached(url, (success, response) -> got.set(response));
        waitFor(() -> got.get() != null);
        assertEquals(got.get().toString(), app.getPrefStr(url));

        String postUrl = "https://api.service.example/update_profile";
        got.set(null);
        HTTPHandler.instance(app).postCached(postUrl, new JSONObject().put("about_me", "Hello"), (success, response) -> got.set(response));
        waitFor(() -> got.get() != null);
        assertEquals("Hello", new JSONObject(app.getPrefStr(postUrl)).getJSONObject("data").getString("about_me"));
    }
}
