/*
 * Holds the app-wide Volley request queue and runs RpcRequests through it; init must run before
 * getInstance, which otherwise returns null.
 */
package com.obtazo.reels.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obtazo.future.IFuture;

public class VolleyQueue {
    private static VolleyQueue INSTANCE;
    
    public static synchronized VolleyQueue getInstance() {
        return INSTANCE; 
    }
    
    public static synchronized void init(Context context) {
        // A repeated init is ignored and keeps the first queue.
        if (INSTANCE == null) {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            INSTANCE = new VolleyQueue(requestQueue);
        }
    }
    
    private final RequestQueue requestQueue;
    
    private VolleyQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }
    
    public <T> IFuture<T> volley(RpcRequest<T> request) {
        // Returns the request's future at once; it completes when Volley delivers the response or
        // an error.
        return request.execute(requestQueue);
    }
}
