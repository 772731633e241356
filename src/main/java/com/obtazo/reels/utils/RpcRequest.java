/*
 * Turns a Volley request into a future: Volley's success and error callbacks complete this
 * request's own completer, and execute queues the request and hands back that completer's future.
 */
package com.obtazo.reels.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.reels.Constants;

public abstract class RpcRequest<T> extends Request<T> {

    private final Completer<T> completer = Futures.<T>createCompleter();

    public RpcRequest(int method, String url) {
        // The URL is passed through the server-type constant before Volley sees it, and no error
        // listener is given because deliverError is overridden.
        super(method, Constants.SERVER_TYPE.openUrl(url), null);
    }
    
    @Override
    protected final void deliverResponse(T response) {
        completer.complete(response);
    }

    @Override
    public final void deliverError(VolleyError error) {
        completer.completeError(error);
    }
    
    /**
     * Package-private, so callers outside this package reach it only through VolleyQueue.volley.
     */
    final IFuture<T> execute(RequestQueue requestQueue) {
        requestQueue.add(this);
        return completer.getFuture();
    }

}
