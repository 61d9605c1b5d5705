// Stand-in for Google Play services' ad-ID client, which needs the ad-ID service on the device: one random id, kept for the run.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static final Info info = new Info(UUID.randomUUID().toString());
    // A test sets it to false to stand for a device without Play services.
    public static boolean available = true;

    /**
     * Works on any thread; Play services' version throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        if (!available) throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_INVALID);
        return info;
    }

    public static class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return false;
        }
    }
}
