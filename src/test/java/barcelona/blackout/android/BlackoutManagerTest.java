/*
 * Robolectric tests of BlackoutManager's start-up, analytics and ad-click requests against a local
 * TrackServer. Before each test a server is started, a Launcher activity is built, its "blackout"
 * preferences are read, and a listener on the app's shared Volley queue counts queued and finished
 * requests. The start helper builds a manager as the game does, waits for the serial AsyncTask
 * executor to drain, then pumps the main looper until enough requests have finished. Tests then
 * check the server's recorded calls, the stored preferences and what was logged under the Unity,
 * FirebaseAnalytics and AppEventsLogger tags.
 */
package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import barcelona.blackout.track.TrackServer;

import com.android.volley.RequestQueue;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BlackoutManagerTest
{
    private TrackServer server;
    private Launcher launcher;
    private SharedPreferences preferences;
    private RequestQueue queue;
    /**
     * JUnit makes a fresh instance for each test, so these counts start from zero in every test.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger finished = new AtomicInteger();
    private final RequestQueue.RequestEventListener counter = (request, event) ->
    {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
    };

    @Before
    public void startGame() throws Exception
    {
        server = TrackServer.start();
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        preferences = launcher.getSharedPreferences("blackout", Context.MODE_PRIVATE);
        queue = VolleyManager.getInstance(launcher).getRequestQueue();
        queue.addRequestEventListener(counter);
    }

    @After
    public void stopServer()
    {
        queue.removeRequestEventListener(counter);
        // The flag is static, so a test that turned Play services off must not leave them off for
        // the next test.
        AdvertisingIdClient.available = true;
        // Null when a test stopped the server itself to make it unreachable.
        if (server != null) server.stop();
    }

    // The game's start: a manager made as the game makes it, once its background task and the requests that follow are done.
    private BlackoutManager start(int requests) throws Exception
    {
        BlackoutManager manager = new BlackoutManager(launcher, "Blackout", "bo1");
        CountDownLatch background = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so when this marker runs,
        // whatever the manager put on it before has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(background::countDown);
        assertTrue(background.await(10, TimeUnit.SECONDS));
        // The count is cumulative over the test: a second start after one that finished 2 requests
        // passes 3 to wait for one more.
        waitFor(() -> finished.get() >= requests);
        return manager;
    }

    // Volley's answers arrive on the main looper, which runs only when it is idled.
    private void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about ten seconds, before the assertion below fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private long calls(String page)
    {
        // Substring match over path and query, so a page name followed by part of its query also
        // works.
        return server.calls.stream().filter(call -> call.contains(page)).count();
    }

    @Test
    public void launcherStartsUnityPlayerAndAnalytics()
    {
        assertSame(launcher, Launcher.instance);
        assertSame(launcher, UnityPlayer.currentActivity);
        assertNotNull(launcher.mFirebaseAnalytics);
    }

    @Test
    public void newPlayerRegistersAndSendsFirebaseToken() throws Exception
    {
        // Registration, the first recorded call, and the Firebase token upload.
        start(2);

        String id = preferences.getString("id", "");
        assertFalse(id.isEmpty());
        assertFalse(BlackoutManager.getToken().isEmpty());
        assertEquals(preferences.getString("token", ""), BlackoutManager.getToken());
        assertTrue(server.calls.get(0).contains("newuser.php?g=bo1&v=1.0&"));
        // The ad-ID client returns the same id for the whole run, so the expected idfa can be read
        // back here.
        assertTrue(server.calls.get(0).contains("&idfa=" + AdvertisingIdClient.getAdvertisingIdInfo(launcher).getId() + "&l=0"));
        assertEquals("Blackout.InitializeCallback(" + id + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertFalse(BlackoutManager.getFCMToken().isEmpty());
        assertEquals(BlackoutManager.getFCMToken(), server.fcmTokens.get(id));
    }

    @Test
    public void playerRegistersWithoutAdIdWhenPlayServicesAreMissing() throws Exception
    {
        AdvertisingIdClient.available = false;

        start(2);

        assertTrue(server.calls.get(0).contains("&idfa=&l=0"));
        assertEquals("Blackout.InitializeCallback(" + preferences.getString("id", "") + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void returningPlayerOpensSessionWithoutResendingUnchangedFirebaseToken() throws Exception
    {
        start(2);
        // Backdating the stored day lets the next start report it, and the server's answer then
        // replaces it with today.
        preferences.edit().putString("last_day", "2020-01-01").commit();
        int sessions = preferences.getInt("session", 0);

        // That is 2 from the first start plus the new session; an unchanged Firebase token adds no
        // request, as the fcm.php count below confirms.
        start(3);

        assertEquals(sessions + 1, preferences.getInt("session", 0));
        assertTrue(server.calls.get(2).contains("newsession.php?g=bo1&u=" + preferences.getString("id", "")));
        assertTrue(server.calls.get(2).contains("&d=2020-01-01"));
        assertEquals(LocalDate.now().toString(), preferences.getString("last_day", ""));
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
        assertEquals(1, calls("fcm.php"));
    }

    @Test
    public void sessionOfPlayerUnknownToServerKeepsStoredDay() throws Exception
    {
        // Id 999 was never issued by this server, so its newsession answer is a 404 and the stored
        // day must survive.
        preferences.edit().putString("id", "999").putString("token", "t").putString("last_day", "2020-01-01").commit();

        start(2);

        assertEquals(1, calls("newsession.php?g=bo1&u=999"));
        assertEquals("2020-01-01", preferences.getString("last_day", ""));
    }

    @Test
    public void registrationWithServerUnreachableStoresNothing() throws Exception
    {
        // Nulling the field keeps stopServer from stopping it again; start then waits only for the
        // one failed registration.
        server.stop();
        server = null;

        start(1);

        assertFalse(preferences.contains("id"));
        assertFalse(preferences.contains("token"));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void logEventReachesFirebaseAndFacebook() throws Exception
    {
        start(2);

        BlackoutManager.logEvent("level_complete");

        assertEquals("level_complete", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals("level_complete", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
    }

    @Test
    public void adClickIsSentOnceInFiveSecondsAndTakesCountryFromAnswer() throws Exception
    {
        BlackoutManager manager = start(2);
        int before = queued.get();

        manager.SendAdClick("rewarded", "shop");
        manager.SendAdClick("rewarded", "shop");

        // The second click, sent right after the first, queues no request.
        assertEquals(before + 1, queued.get());
        // Two start-up requests plus the ad click.
        waitFor(() -> finished.get() >= 3);
        assertEquals(1, calls("adclick.php"));
        assertTrue(server.calls.get(2).contains("&uid=" + preferences.getString("id", "") + "&tk=" + BlackoutManager.getToken() + "&t=rewarded&p=shop"));
        // The server answers the ad click with the country sent at registration if it has two
        // letters, or else "ES", and that body becomes countryCode.
        assertEquals("ES", manager.countryCode);
    }
}
