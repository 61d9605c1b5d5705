/*
 * Holds one Volley RequestQueue for the process: the first getInstance call, synchronized against
 * concurrent callers, builds it, and later calls return it, ignoring their Context.
 */
package barcelona.blackout.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// The app's one Volley request queue
public class VolleyManager
{
    private static VolleyManager instance;
    private final RequestQueue requestQueue;

    private VolleyManager(Context context)
    {
        // Using the application context keeps the long-lived queue from holding the Activity
        // passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        return requestQueue;
    }
}
