/*
 * Base fragment that listens on the shared ReelsManager event bus only between resume and pause.
 * It also collects futures into one lazily created session that is purged when the fragment is
 * destroyed.
 */
package com.obtazo.reels.utils.ui;

import android.support.v4.app.Fragment;

import com.obtazo.future.FutureSession;
import com.obtazo.future.IFuture;
import com.obtazo.reels.ReelsManager;

public class BaseFragment extends Fragment {
	
	private FutureSession futureSession;
    
    @Override
    public void onPause() {
    	ReelsManager.getInstance().bus.unregister(this);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ReelsManager.getInstance().bus.register(this);
    }
    
	/**
	 * The session is created on first use, and the same future is returned so callers can wrap a
	 * call inline.
	 */
	protected final <T> IFuture<T> addToSession(IFuture<T> future) {
		if (futureSession == null) {
			futureSession = new FutureSession();
		}
		futureSession.add(future);
		return future;
	}
	
    @Override
    public void onDestroy() {
    	if (futureSession != null) {
    		futureSession.purge();
    		// Clearing the field means a later addToSession builds a fresh session rather than
    		// reusing the purged one.
    		futureSession = null;
    	}
        super.onDestroy();
    }
}
