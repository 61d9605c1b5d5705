/*
 * Identifies the install to a tracking server and reports sessions, ad clicks, the Firebase
 * messaging token and analytics events, handing the user id back to a Unity game object. The
 * constructor builds device descriptors (country, URL-encoded user agent and OS version), then on
 * a background thread reads the advertising ID and calls GetBlackoutId. That method registers a
 * new user or reports a new session, depending on whether an id and token are stored in the
 * private preferences file. Once an id is known, the Unity object receives InitializeCallback with
 * it, and GetFCMToken reports the messaging token if it changed. The static instance and token
 * serve the static accessors and logEvent, which need the constructor to have run first.
 */
package barcelona.blackout.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackoutManager{
    public AppEventsLogger logger;

    /**
     * Server-assigned user id; empty until it is read from preferences or returned by the new-user
     * request.
     */
    String blackoutid = "";
    /**
     * Advertising ID, filled on the background thread; stays empty if the lookup throws, and any
     * request built before the lookup finishes sends it empty.
     */
    String idfa = "";
    String userAgent = "";
    String appVersion = "";
    /**
     * Limit-ad-tracking flag, sent as l=1 or l=0.
     */
    boolean isLAT = false;
    String gameCode = "";
    String osVersion = "";
    String countryCode = "";
    /**
     * Session counter persisted under "session": 1 for a new user, incremented on each returning
     * launch.
     */
    int session = 0;
    /**
     * Static so getToken can return it without an instance; null until GetBlackoutId runs, then
     * the stored value or the one from the new-user response.
     */
    public static String token;
    /**
     * Epoch seconds of the last ad click that passed SendAdClick's 5-second and 30-second windows;
     * 0 lets the first click through.
     */
    Long shortLastClick = 0L, longLastClick = 0L;

    RequestQueue queue;
    String blackoutGameObject;
    public Activity activity;

    // Singleton
    public static BlackoutManager instance;
    /**
     * Private "blackout" preferences holding id, token, session, last_day and fcm.
     */
    public SharedPreferences sharedPreferences;

    public BlackoutManager(Activity localActivity, String blackoutGameObject, String gameCode)
    {
        // Sets the singleton before anything else so the static getters and logEvent reach this
        // object; a later construction replaces it.
        this.instance = this;
        this.queue = VolleyManager.getInstance(localActivity).getRequestQueue();
        this.sharedPreferences = localActivity.getSharedPreferences("blackout", Context.MODE_PRIVATE);
        this.blackoutGameObject = blackoutGameObject;
        this.gameCode = gameCode;
        this.activity = localActivity;

        // Network country ISO, possibly null; while it is null, a cc field in the session response
        // or a two-character ad-click response can fill it later.
        countryCode = GetCountryCode();
        if(countryCode != null)
        {
            countryCode = countryCode.toUpperCase();
        }

        // User agent
        userAgent = localActivity.getPackageName();
        try
        {
            PackageInfo pinfo = localActivity.getPackageManager().getPackageInfo(localActivity.getPackageName(), 0);
            appVersion = pinfo.versionName;

            // Appended only when the package lookup succeeds; otherwise the agent starts with the
            // bare package name.
            userAgent += "/" + appVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }
        // Gives e.g. "pkg/1.2 (Android 9; en_US; MODEL; Build/ID)", which is then URL-encoded as a
        // whole so it can go into a query string.
        userAgent += " (Android " + os_version() + "; " + locale() + "; " + device() + "; " + build() + ")";
        try {
            userAgent = URLEncoder.encode(userAgent, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}

        // os version
        try {
            osVersion = URLEncoder.encode(os_version(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}

        // Play services' advertising ID call blocks and must not run on the main thread, so the
        // lookup and the registration that needs its result run on AsyncTask's executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // get idfa
                try
                {
                    AdvertisingIdClient.Info adinfo = AdvertisingIdClient.getAdvertisingIdInfo(localActivity);
                    idfa = adinfo != null ? adinfo.getId() : "";
                    isLAT = adinfo.isLimitAdTrackingEnabled();
                }
                catch(IOException e)
                {

                }
                catch(GooglePlayServicesRepairableException e)
                {

                }
                catch(GooglePlayServicesNotAvailableException e)
                {

                }

                // Runs after the lookup so a new-user request carries the idfa and LAT flag; each
                // of the three caught failures leaves idfa empty and still continues.
                GetBlackoutId();
            }
        });
    }

    /**
     * Treats the user as returning only when both a stored id and a stored token are non-empty; if
     * either is missing, it registers again.
     */
    public void GetBlackoutId()
    {
        blackoutid = sharedPreferences.getString("id", "");
        token = sharedPreferences.getString("token","");

        if(!blackoutid.isEmpty() && !token.isEmpty())
        {
            // Stored 3 sends s=4; with no stored value the default 1 gives s=2.
            session = sharedPreferences.getInt("session", 1);
            session ++;

            SharedPreferences.Editor PE = sharedPreferences.edit();
            PE.putInt("session", session);
            PE.commit();

            String last_day = sharedPreferences.getString("last_day", "");

            // d echoes the last day value the server sent, empty if none is stored; tz is the
            // whole-hour UTC offset.
            String url = "https://track.blackout.barcelona/audience/newsession.php?g=" + gameCode + "&u=" + blackoutid+ "&v=" + appVersion + "&s=" + session + "&tz=" + getTimeZone() + "&d=" + last_day;
            if( countryCode != null)
                url += "&cc=" + countryCode;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            JSONObject jsonObject = null;
                            try
                            {
                                jsonObject = new JSONObject(response);
                            } catch (JSONException e) {}

                            // Only a parsed body with a day field changes state; malformed or
                            // empty responses are ignored.
                            if(jsonObject != null && jsonObject.has("day"))
                            {
                                // last day
                                try
                                {
                                    String new_day = jsonObject.getString("day");
                                    SharedPreferences.Editor PE = sharedPreferences.edit();
                                    PE.putString("last_day", new_day);
                                    PE.commit();
                                } catch (JSONException e) {}

                                // country
                                if( countryCode == null && jsonObject.has("cc"))
                                {
                                    try
                                    {
                                        countryCode = jsonObject.getString("cc");
                                    } catch (JSONException e) {}
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
            // 2.5-second initial timeout, up to 4 retries, Volley's default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy( 2500, 4, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

            // A returning user's id is already known, so Unity is told at once instead of waiting
            // for the session response.
            UnityPlayer.UnitySendMessage(blackoutGameObject, "InitializeCallback", blackoutid);
            GetFCMToken();
        }
        else
        {
            // A new user starts at session 1; the value is persisted only if the registration
            // response includes day.
            session = 1;

            String url = "https://track.blackout.barcelona/audience/newuser.php?g=" + gameCode + "&v=" + appVersion + "&os=" + osVersion + "&idfa=" + idfa + "&l=" + (isLAT ? "1" : "0") + "&ua=" + userAgent;
            if( countryCode != null)
                url += "&cc=" + countryCode;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            JSONObject jsonObject = null;
                            try
                            {
                                jsonObject = new JSONObject(response);
                            } catch (JSONException e) {}

                            // Both id and token are required; otherwise nothing is stored, Unity
                            // gets no InitializeCallback, and the next launch registers again.
                            if(jsonObject != null && jsonObject.has("id") && jsonObject.has("token"))
                            {
                                // id & token
                                try
                                {
                                    blackoutid = jsonObject.getString("id");
                                    token = jsonObject.getString("token");

                                    SharedPreferences.Editor PE = sharedPreferences.edit();
                                    PE.putString("id", blackoutid);
                                    PE.putString("token", token);
                                    // Committed before the callback, so a relaunch sees a
                                    // returning user.
                                    PE.commit();

                                    UnityPlayer.UnitySendMessage(blackoutGameObject, "InitializeCallback", blackoutid);
                                    GetFCMToken();

                                    // last_day
                                    if(jsonObject.has("day"))
                                    {
                                        String last_day = jsonObject.getString("day");
                                        // Reuses the committed editor; this second commit writes
                                        // day and session.
                                        PE.putString("last_day", last_day);
                                        PE.putInt("session", session);
                                        PE.commit();
                                    }
                                } catch (JSONException e) {}
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy( 2500, 4, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }

    /**
     * Fetches the Firebase instance token asynchronously. Only when it differs from the stored fcm
     * value is it saved and sent with the user id, language and offset. Because it is stored
     * before the request is sent, the same token is not sent again, whatever the request's
     * outcome.
     */
    void GetFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) return;

                        String token = null;

                        try
                        {
                            // A null result makes getToken throw NullPointerException, which is
                            // treated as no token.
                            token = task.getResult().getToken();
                        }
                        catch(NullPointerException e)
                        {

                        }
                        if(token == null) return;

                        // different than last one?
                        String prev_fcm = sharedPreferences.getString("fcm", "");
                        if(prev_fcm.isEmpty() || !token.equals(prev_fcm))
                        {
                            // yes, new one! save it
                            SharedPreferences.Editor PE = sharedPreferences.edit();
                            PE.putString("fcm", token);
                            PE.commit();

                            // confirm it to server
                            String url = "https://track.blackout.barcelona/audience/fcm.php?&g=" + gameCode + "&t=" + token + "&u=" + blackoutid + "&l=" + getLanguage() + "&tz=" + getTimeZone();

                            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {}
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {}
                            });

                            // Add the request to the RequestQueue.
                            queue.add(stringRequest);
                        }
                    }
                });
    }

    public static String getToken()
    {
        return token;
    }

    /**
     * Reads the persisted messaging token through the singleton, so a BlackoutManager must have
     * been constructed.
     */
    public static String getFCMToken()
    {
        return instance.sharedPreferences.getString("fcm", "");
    }

    /**
     * Logs to Firebase Analytics through the Launcher activity and to Facebook App Events,
     * creating that logger from the stored activity on first use.
     */
    public static void logEvent(String name)
    {
        Launcher.instance.mFirebaseAnalytics.logEvent(name, new Bundle());

        // Second Facebook Analytics
        if(instance.logger == null && instance.activity != null) {
            instance.logger = AppEventsLogger.newLogger(instance.activity);
        }
        if(instance.logger != null) {
            instance.logger.logEvent(name);
        }
    }

    /**
     * Accepts at most one click per 5 whole epoch seconds: a click at 100 s drops clicks at 101 to
     * 104 s and lets one through at 105 s.
     */
    public void SendAdClick(String type, String placement)
    {
        long now = System.currentTimeMillis() / 1000;
        long elapsed = now - shortLastClick;
        if( elapsed < 5) return;
        // The window is reset before the queue check, so a click dropped for a null queue still
        // blocks the next 5 seconds.
        shortLastClick = System.currentTimeMillis() / 1000;

        if(queue == null) return;

        String url = "https://track.blackout.barcelona/audience/adclick.php?g=" + gameCode + "&v=" + appVersion + "&os=" + osVersion + "&idfa=" + idfa + "&l=" + (isLAT ? "1" : "0") + "&ua=" + userAgent + "&uid=" + blackoutid + "&tk=" + token + "&t=" + type + "&p=" + placement;
        if( countryCode != null)
            url += "&cc=" + countryCode;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // A two-character body is taken as a country code, used only when none is known.
                if( (countryCode == null || countryCode.isEmpty()) && response.length() == 2 )
                    countryCode = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);


        // Records longLastClick at most once per 30 seconds; the request above is queued whatever
        // this window says.
        now = System.currentTimeMillis() / 1000;
        elapsed = now - longLastClick;
        if( elapsed < 30) return;
        longLastClick = System.currentTimeMillis() / 1000;
    }

    /**
     * Returns null when the telephony service is missing or any exception is thrown, e.g. with no
     * current Unity activity; without a registered network it can return an empty string.
     */
    String GetCountryCode()
    {
        String cc = null;
        try
        {
            TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm == null) return null;

            cc =  tm.getNetworkCountryIso();
        }
        catch ( Exception e)
        {
        }

        return cc;
    }

    String os_version() {
        // ("1.1"),
        return android.os.Build.VERSION.RELEASE;
    }

    String locale() {
        return Locale.getDefault().toString();
    }

    String device() {
        // ("LG-F100L")
        return Build.MODEL;
    }

    String build() {
        String buildDetails = Build.ID;

        // ("Build/G8140X06327542A")
        return "Build/" + buildDetails;
    }

    String getTimeZone()
    {
        TimeZone tz = TimeZone.getDefault();
        // Integer division truncates toward zero, so +5:30 gives 5 and -3:30 gives -3; getOffset
        // includes daylight saving at the current moment.
        int gmtOffsetHours =  tz.getOffset(System.currentTimeMillis()) / (1000*60 * 60); //  milliseconds
        return Integer.toString(gmtOffsetHours);
    }

    String getLanguage()
    {
        // Two-letter ISO language code such as "en".
        return Locale.getDefault().getLanguage();
    }
}
