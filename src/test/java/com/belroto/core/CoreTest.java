/*
 * Runs Robolectric tests for the shared core library. They cover LocalStorage persistence, the
 * image cache and its expiry, MD5 hashing, the VAST parser's success and error paths, AdManager
 * parsing, zone filtering and cookies, the ad browser, Item.Video equality and ValueBar clamping.
 * Each test runs against the real PartnerApplication with a fresh Activity. setUp starts a
 * ChannelServer from the channel.json stub and stores its /ads URL as the ad server address.
 * Asynchronous callbacks are awaited with CountDownLatches capped at ten seconds.
 */
package com.belroto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.parser.ImaVastParser;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.cache.ContentCache;
import com.belroto.core.cache.MD5;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.core.valuebarlib.ValueBar;
import com.belroto.partneratarikafa.PartnerApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private PartnerApplication application;
    private Activity activity;
    /**
     * Started for each test in setUp and stopped in tearDown; one test also stops it mid-test to
     * make the ad server unreachable.
     */
    private ChannelServer server;

    @Before
    public void setUp() throws Exception {
        application = (PartnerApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new ChannelServer("stubs/standin/channel.json", 0).start();
        // The ad tests reach the server through this key, and they point ads elsewhere by saving a
        // different URL under it.
        application.getLocalStorage().save("adServer.url", server.getBase() + "/ads");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void localStorageReadsBackWhatAnotherInstanceSaved() {
        // Each save uses a separate LocalStorage instance, so a pass shows the values are
        // persisted rather than held in one instance.
        new LocalStorage(application).save("VNET_HOST", "video");
        new LocalStorage(application).save("Theme.DARK_VIBRANT_BACKGROUND", String.valueOf(Color.RED));
        LocalStorage later = new LocalStorage(application);
        assertEquals("video", later.getString("VNET_HOST", ""));
        // The color was saved as its decimal string and must read back through getInt as the same
        // int.
        assertEquals(Color.RED, later.getInt("Theme.DARK_VIBRANT_BACKGROUND", 0));
        assertEquals("fallback", later.getString("missing", "fallback"));
        // The removal is checked through yet another instance, so the deletion has to be persisted
        // too.
        later.remove("VNET_HOST");
        assertEquals("", new LocalStorage(application).getString("VNET_HOST", ""));
    }

    @Test
    public void cacheKeepsAnImageAndPurgesItAfterAWeekIdle() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ContentCache cache = new ContentCache(application);
        // The URL only serves as the cache key; nothing is fetched from it.
        cache.saveImage(bitmap, "http://127.0.0.1/thumb.jpg");
        assertTrue(cache.isImageAvailable("http://127.0.0.1/thumb.jpg"));
        assertEquals(8, cache.getImage("http://127.0.0.1/thumb.jpg").getWidth());
        // The cache file is named after the MD5 of the URL plus ".jpg", and it must not stay open
        // after it has been saved and read back.
        assertFalse("the cached file is left closed", isOpen(new File(application.getCacheDir(), MD5.hash("http://127.0.0.1/thumb.jpg") + ".jpg")));

        SQLiteDatabase database = application.openOrCreateDatabase("SinemalarAppDB", Context.MODE_PRIVATE, null);
        ContentValues old = new ContentValues();
        // LastAccess is moved eight days back, one day past a week: 8 * 24 * 60 * 60 * 1000 =
        // 691,200,000 ms before now.
        old.put("LastAccess", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        // Without a where clause every row of the Cache table is aged.
        database.update("Cache", old, null, null);
        database.close();
        // A fresh ContentCache has to treat the aged entry as gone.
        assertFalse(new ContentCache(application).isImageAvailable("http://127.0.0.1/thumb.jpg"));
    }

    /** Whether this process holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves any links in the cache path so that it can equal the targets of the
        // fd links; it throws if the file does not exist.
        Path path = file.toPath().toRealPath();
        // Each entry of /proc/self/fd is a symbolic link to what one open descriptor refers to, so
        // this works only where procfs exists, as on Linux.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).equals(path)) return true;
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void md5IsTheHexDigest() {
        // The expected value is the lowercase hex MD5 of "abc": 32 characters with no separators.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hash("abc"));
    }

    @Test
    public void vastParserFillsThePreroll() throws Exception {
        MockWebServer vast = new MockWebServer();
        // This is a Wrapper ad whose VASTAdTagURI has surrounding spaces, which must come out
        // trimmed. Of its four tracking events, start, midpoint and complete are checked, mute is
        // present and there is no skip event.
        vast.enqueue(new MockResponse().setBody("<VAST version=\"2.0\"><Ad id=\"1\"><Wrapper>"
                + "<VASTAdTagURI> http://127.0.0.1/ima </VASTAdTagURI><Impression>http://127.0.0.1/imp</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">http://127.0.0.1/start</Tracking><Tracking event=\"midpoint\">http://127.0.0.1/mid</Tracking>"
                + "<Tracking event=\"complete\">http://127.0.0.1/done</Tracking><Tracking event=\"mute\">http://127.0.0.1/mute</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>"));
        vast.start();
        try {
            ImaVastParser parser = new ImaVastParser(activity, application.getClient(), application.getLocalStorage(), application.getCookies());
            final AtomicReference<Preroll> parsed = new AtomicReference<>();
            final CountDownLatch done = new CountDownLatch(1);
            parser.setResponseListener(new ImaVastParser.ResponseListener() {
                @Override
                public void onResponse(Preroll preroll) {
                    parsed.set(preroll);
                    done.countDown();
                }

                @Override
                public void onError(Exception e) {
                }
            });
            parser.parse(vast.url("/vast.xml").toString());
            // Only onResponse counts the latch down and onError does nothing, so a parse error
            // shows up as this await returning false.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            Preroll preroll = parsed.get();
            assertTrue(preroll.isImaAd);
            assertEquals("http://127.0.0.1/ima", preroll.imaString);
            assertEquals("http://127.0.0.1/imp", preroll.impressions.get(0));
            assertEquals("http://127.0.0.1/start", preroll.starts.get(0));
            assertEquals("http://127.0.0.1/mid", preroll.midpoints.get(0));
            assertEquals("http://127.0.0.1/done", preroll.completes.get(0));
            // With no skip tracking in the VAST, the list must be empty rather than null.
            assertTrue(preroll.skips.isEmpty());
        } finally {
            vast.shutdown();
        }
    }

    /** What the parser reports for the VAST at url: the error it gives, or null when it gives none in 10 s. */
    private Exception vastError(String url) throws InterruptedException {
        ImaVastParser parser = new ImaVastParser(activity, application.getClient(), application.getLocalStorage(), application.getCookies());
        final AtomicReference<Exception> error = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        parser.setResponseListener(new ImaVastParser.ResponseListener() {
            @Override
            public void onResponse(Preroll preroll) {
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
                done.countDown();
            }
        });
        parser.parse(url);
        // The await result is ignored, so both a timeout and an onResponse return null; callers
        // can tell only an error from no error.
        done.await(10, TimeUnit.SECONDS);
        return error.get();
    }

    @Test
    public void vastParserReportsWhatItCannotRead() throws Exception {
        MockWebServer vast = new MockWebServer();
        // MockWebServer answers in queue order, whatever the path, so the first vastError call
        // gets the non-XML body and the second gets the InLine ad.
        vast.enqueue(new MockResponse().setBody("no xml here"));
        // An InLine ad has no VASTAdTagURI, and the parser must report that through onError.
        vast.enqueue(new MockResponse().setBody("<VAST version=\"2.0\"><Ad id=\"1\"><InLine><Impression>http://127.0.0.1/imp</Impression>"
                + "</InLine></Ad></VAST>"));
        vast.start();
        try {
            assertNotNull("a body that is no XML", vastError(vast.url("/broken.xml").toString()));
            assertNotNull("an inline ad without a wrapper URI", vastError(vast.url("/inline.xml").toString()));
        } finally {
            vast.shutdown();
        }
        // After shutdown the same URL refuses connections, which gives the network-failure case.
        assertNotNull("a server that is gone", vastError(vast.url("/vast.xml").toString()));
        // A string that is not a URL must still end in onError rather than an exception thrown out
        // of parse.
        assertNotNull("a bad URL", vastError("not a url"));
    }

    /**
     * Sends one checkVast request and waits for whichever of the three outcomes comes first. It
     * stores that outcome's name in outcome[0] and collects any returned models into the list.
     */
    private ArrayList<Object> ads(AdManager manager, String page, final String[] outcome) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<Object> answer = new ArrayList<>();
        manager.setRequestListener(new AdManager.Listener() {
            @Override
            public void onResponse(ArrayList<Object> response) {
                answer.addAll(response);
                outcome[0] = "response";
                done.countDown();
            }

            @Override
            public void onFailure() {
                outcome[0] = "failure";
                done.countDown();
            }

            @Override
            public void onError() {
                outcome[0] = "error";
                done.countDown();
            }

            @Override
            public void adDataLoad(long loadTime) {
            }
        });
        // The same page string is passed in both page positions; the other arguments are fixed
        // values that these tests do not vary.
        manager.checkVast("", page, page, null, 1, "1", "2");
        // Fails if none of the three callbacks arrives within ten seconds; adDataLoad does not
        // count down.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void adManagerAnswersThePageAdsAsModels() throws Exception {
        HashMap<String, HashMap<String, Cookie>> cookies = new HashMap<>();
        // A fresh cookie map, so this manager starts with no stored cookies.
        AdManager manager = new AdManager("", "", activity, application.getClient(), activity, application.getLocalStorage(), cookies, application.getAdZoneIds());
        String[] outcome = new String[1];
        // Before the request, a zone 52285 entry is appended to the anasayfa ad list that the
        // server serves.
        server.getData().getJSONObject("ads").getJSONArray("anasayfa").put(new JSONObject().put("zone", "52285"));
        ArrayList<Object> home = ads(manager, "anasayfa", outcome);
        assertEquals("response", outcome[0]);
        // Four models come back; the masthead is first, the banner second and the Interstitial
        // fourth.
        assertEquals(4, home.size());
        assertEquals("v3", ((Item.AdMasthead) home.get(0)).video_id);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ((GoogleBanner300x250) home.get(1)).ad_id);
        assertEquals("ca-app-pub-3940256099942544/1033173712", ((Interstitial) home.get(3)).code);

        // With only the Interstitial zone registered, the same page yields a single model.
        HashMap<String, String> zones = new HashMap<>();
        zones.put("Interstitial", "52523");
        manager = new AdManager("", "", activity, application.getClient(), activity, application.getLocalStorage(), cookies, zones);
        assertEquals("only the zones the app registers", 1, ads(manager, "anasayfa", outcome).size());
    }

    @Test
    public void adManagerTellsAnErrorAnswerFromAnUnreachableServer() throws Exception {
        AdManager manager = new AdManager("", "", activity, application.getClient(), activity, application.getLocalStorage(), application.getCookies(), application.getAdZoneIds());
        String[] outcome = new String[1];
        // An address that answers without ad data must lead to onFailure, while the stopped server
        // below must lead to onError.
        application.getLocalStorage().save("adServer.url", server.getBase() + "/nothing");
        ads(manager, "anasayfa", outcome);
        assertEquals("failure", outcome[0]);
        server.stop();
        ads(manager, "anasayfa", outcome);
        assertEquals("error", outcome[0]);
    }

    @Test
    public void adManagerKeepsTheServerCookies() throws Exception {
        MockWebServer adServer = new MockWebServer();
        // The first answer sets a cookie and the second does not, so a Cookie header on the second
        // request can only come from the stored map.
        adServer.enqueue(new MockResponse().addHeader("Set-Cookie", "uid=42").setBody("{\"ads\":[]}"));
        adServer.enqueue(new MockResponse().setBody("{\"ads\":[]}"));
        adServer.start();
        try {
            application.getLocalStorage().save("adServer.url", adServer.url("/ads").toString());
            HashMap<String, HashMap<String, Cookie>> cookies = new HashMap<>();
            AdManager manager = new AdManager("video", "/VNET/x", activity, application.getClient(), activity, application.getLocalStorage(), cookies, application.getAdZoneIds());
            String[] outcome = new String[1];
            ads(manager, "anasayfa", outcome);
            // Cookies are kept by host name and then by cookie name, in the map the test passed
            // in.
            assertEquals("42", cookies.get(adServer.getHostName()).get("uid").value());
            // takeRequest returns requests in arrival order; the first request had no cookie to
            // send yet.
            assertNull(adServer.takeRequest().getHeader("Cookie"));
            ads(manager, "anasayfa", outcome);
            okhttp3.mockwebserver.RecordedRequest second = adServer.takeRequest();
            assertTrue(second.getHeader("Cookie").contains("uid=42"));
            // The second constructor argument has to come back as the ad query parameter.
            assertEquals("/VNET/x", second.getRequestUrl().queryParameter("ad"));
        } finally {
            adServer.shutdown();
        }
    }

    @Test
    public void adBrowserOpensTheUrlItIsGiven() {
        AdBrowserActivity browser = Robolectric.buildActivity(AdBrowserActivity.class,
                new Intent(application, AdBrowserActivity.class).putExtra("url", "http://127.0.0.1/kampanya")).setup().get();
        // The activity's content view is expected to be the WebView itself, as the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The Robolectric shadow records the URL the WebView was asked to load, so no page is
        // actually fetched.
        assertEquals("http://127.0.0.1/kampanya", Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videosWithTheSameIdAreEqual() {
        Item.Video first = new Item.Video(), second = new Item.Video(), other = new Item.Video();
        // Only the id entry decides equality; the extra title on the second copy must not matter.
        first.videoObjectsString.put("id", "v1");
        second.videoObjectsString.put("id", "v1");
        second.videoObjectsString.put("title", "another copy");
        other.videoObjectsString.put("id", "v2");
        ArrayList<Object> page = new ArrayList<>();
        page.add(first);
        // ArrayList.contains compares with equals, so this checks Item.Video.equals across
        // distinct objects.
        assertTrue(page.contains(second));
        assertFalse(page.contains(other));
    }

    @Test
    public void valueBarKeepsItsValueInRange() {
        ValueBar bar = new ValueBar(activity);
        bar.setMinMax(0, 100);
        bar.setInterval(1f);
        bar.setValue(42.4f);
        // With an interval of 1, the value 42.4 snaps down to the step 42.
        assertEquals(42f, bar.getValue(), 0f);
        bar.setValue(180f);
        // A value above the maximum of 100 is clamped to it rather than rejected.
        assertEquals(100f, bar.getValue(), 0f);
    }
}
