/*
 * Checks what PartnerApplication builds when Robolectric creates it: the utilities, the ad zone
 * table, comScore and an HTTP client that rewrites the User-Agent header of each request. A second
 * test stores a crash report URL and runs onCreate again to see ACRA start.
 */
package com.belroto.partneratarikafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.comscore.analytics.comScore;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PartnerApplicationTest {

    @Test
    public void onCreateBuildsTheSharedPartsAndSendsItsUserAgent() throws Exception {
        PartnerApplication application = (PartnerApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.getUtils());
        assertEquals("52285", application.getAdZoneIds().get("Preroll"));
        assertEquals("52523", application.getAdZoneIds().get("Interstitial"));
        // There are twenty zones in all; the two checked above are only samples.
        assertEquals(20, application.getAdZoneIds().size());
        assertTrue(comScore.isEnabled());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        try {
            // The request sets its own User-Agent, so the check shows that the client replaces the
            // header, not just that it adds one when none is set.
            application.getClient().newCall(new Request.Builder().url(server.url("/")).header("User-Agent", "other").build()).execute().close();
            String agent = server.takeRequest().getHeader("User-Agent");
            assertTrue(agent, agent.startsWith("Mozilla/5.0 (Linux; <Android Version>"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aStoredCrashReportUrlStartsAcra() {
        PartnerApplication application = (PartnerApplication) RuntimeEnvironment.getApplication();
        application.getLocalStorage().save("settings.crashReporting.url", "http://127.0.0.1:9/report");
        // The application already exists before the test, so onCreate is called by hand after the
        // setting is stored.
        application.onCreate();
        assertTrue(ACRA.isInitialised());
    }
}
