/*
 * Application subclass that, at startup, passes com.fsck.k9.c.n.a a callback whose two methods
 * both return false. It also builds one Analytics tracker per TrackerType on first request and
 * caches it, so later getTracker calls return the same instance.
 */
package com.valvorio.easybackup;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppEasyBackup extends Application {


	@Override
	public void onCreate() {
		super.onCreate();

		com.fsck.k9.c.n.a(new com.fsck.k9.c.n.a_2() {
			@Override
			public boolean a() {
				return false;
			}

			@Override
			public boolean b() {
				return false;
			}
		});
	}

	public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER}
	
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	/**
	 * Synchronized because the map is a plain HashMap. The first call for a type configures the
	 * shared GoogleAnalytics instance, creates the tracker and turns on exception reporting and
	 * advertising-id collection.
	 */
	public synchronized Tracker getTracker(TrackerType trackerId) {
	    if (!trackers.containsKey(trackerId)) {
	
	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	    		
	    	// Hits are batched and dispatched every 1800 seconds (30 minutes).
	    	analytics.setLocalDispatchPeriod(1800);	
	    	    
	        Tracker t;
	        if (trackerId == TrackerType.APP_TRACKER) {
	            t = analytics.newTracker(R.xml.app_tracker);
			}
	        else if (trackerId == TrackerType.GLOBAL_TRACKER) {
	            t = analytics.newTracker("UA-00000000-0");
			}
	        else {
	            t = analytics.newTracker(R.xml.ecommerce_tracker);
	        }
			t.enableExceptionReporting(true);
			t.enableAdvertisingIdCollection(true);
	        trackers.put(trackerId, t);
	
	    }
	    return trackers.get(trackerId);
	}
}
