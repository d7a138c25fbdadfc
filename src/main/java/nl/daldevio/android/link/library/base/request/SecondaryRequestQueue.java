/*
 * Builds one CloudRequestQueue lazily, with its own Volley queue and worker threads, separate from
 * the AppRequestQueue instance. Being synchronized, concurrent first calls share it.
 */
package nl.daldevio.android.link.library.base.request;

import android.content.Context;

import com.android.volley.toolbox.Volley;

import nl.daldevio.android.link.library.base.CloudRequestQueue;

/**
 * The app's one secondary request queue, made on first use.
 */
public class SecondaryRequestQueue {

    private static CloudRequestQueue instance;

    public static synchronized CloudRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new CloudRequestQueue(Volley.newRequestQueue(context.getApplicationContext()));
        }
        return instance;
    }
}
