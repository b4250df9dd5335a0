package com.ixtazo.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.ixtazo.mn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import stubs.backend.AccountFlow;
import stubs.backend.BackendServer;
import stubs.backend.SharedBackend;

/** Feedback: today's log goes to upload_url, then the form goes to feedback_url with the stored file's name. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SharedBackend.get();
        AccountFlow.resetUser();
    }

    @Test
    public void logUploadedThenFormSubmitted() throws Exception {
        final int before = server.feedbacks().size();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkbox2)).setChecked(true);
        ((EditText) activity.findViewById(R.id.fnote)).setText("不记牌");
        activity.Feddbackon(null);
        AccountFlow.await("feedback", () -> server.feedbacks().size() > before);
        List<Map<String, String>> all = server.feedbacks();
        Map<String, String> form = all.get(all.size() - 1);
        // the form's values are URL-encoded by the app before they are posted
        assertEquals(URLEncoder.encode("不记牌", "utf-8"), form.get("unote"));
        assertTrue(form.get("ufilepath"), URLDecoder.decode(form.get("ufilepath"), "utf-8").startsWith("uploads/"));
    }
}
