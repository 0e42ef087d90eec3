/*
 * Keeps a 1x1 overlay window on screen and uses the touches reported outside it to detect a double
 * tap anywhere. When the foreground app is the home launcher, it opens AnimationHandler to run the
 * cache clear. onCreate records the home package and schedules a repeating alarm to AlarmReciver,
 * which restarts the service if it is not running. onStartCommand adds or re-adds the overlay and
 * its touch listener, and onDestroy removes it. The static LASTCLICKED_TIME carries the previous
 * touch time from one touch event to the next.
 */
package com.ralvador;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.Calendar;
import java.util.List;

public class DoubletapDetector extends Service{

	/**
	 * Resolved in onCreate and compared with getForegroundApp() so the animation starts only on
	 * the home screen.
	 */
	private String defaultHomePackage;
    /**
     * Updated on every touch event the listener receives, not only outside ones, so each gap is
     * measured from the previous event of any kind.
     */
    public static long LASTCLICKED_TIME;
    View overlayView;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    ActivityManager activityManager;
    UsageStatsManager usageStatsManager;
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Lets a client bound in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
    	DoubletapDetector getService() {
            return DoubletapDetector.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
       return mBinder;
    }
    /**
     * Starts the service again when its task is removed from recents, so the overlay keeps
     * watching.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	Intent intent=new Intent(this,DoubletapDetector.class);
    	startService(intent);
    	
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	WindowManager winManager= (WindowManager) getSystemService(WINDOW_SERVICE);
    	
    	// Removing the old overlay first stops windows from stacking when startService runs again,
    	// for example from Mainactivity after returning from settings.
    	if(overlayView!=null){
    		winManager.removeView(overlayView);
    	}
    	overlayView =new View(this);
    	overlayView.setBackgroundColor(Color.RED);
    	winManager.getDefaultDisplay();
    	// FLAG_WATCH_OUTSIDE_TOUCH makes the tiny window receive ACTION_OUTSIDE for touches
    	// elsewhere. FLAG_NOT_FOCUSABLE lets those touches still reach the app underneath, and
    	// TYPE_SYSTEM_ERROR places the window above other windows.
    	LayoutParams wmlp=new LayoutParams(1,1,
        LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_NOT_FOCUSABLE| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    	wmlp.gravity=Gravity.BOTTOM;
    	winManager.addView(overlayView,wmlp);
    	
    	overlayView.setOnTouchListener(new View.OnTouchListener() {
    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	        long time=System.currentTimeMillis();
    	        
    	        // touches outside the 1x1 overlay arrive as ACTION_OUTSIDE
    	        if(event.getAction()==MotionEvent.ACTION_OUTSIDE){
    	        	 Log.e("dev:", "Diff::"+(time-LASTCLICKED_TIME));
    	        	 
    	        	 // Only gaps strictly between 125 and 200 ms count. Taps 150 ms apart trigger;
    	        	 // taps 100 ms or 250 ms apart do not.
    	        	 if((time-LASTCLICKED_TIME<200 && time-LASTCLICKED_TIME>125)){
    	        		 Log.e("dev:", "Double Tap");
    	        		 String packageName=getForegroundApp();
    	        			Log.e("Foreground:",""+packageName);

    	        			Log.e("Foreground:b",""+defaultHomePackage);

    	        		 // The foreground package is queried a second time here, and the animation
    	        		 // starts only when it matches the launcher package.
    	        		 if(getForegroundApp().equals(defaultHomePackage))
    	        		 createAnimation();
    	        		 
    	        	 }
    	        }
    	        LASTCLICKED_TIME = time;  
    	        // Returning false leaves the event unconsumed.
    	        return false;
    	    }
    	});
    
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    private void createAnimation() {
    	// Re-checks the preference, so a double tap after the user switched the feature off does
    	// nothing even if the service is still alive.
    	if(PrefsUtils.getOnOFF(this)){
		Intent intent=new Intent(this,AnimationHandler.class);
		// NEW_TASK is needed to start an activity from a service context. EXCLUDE_FROM_RECENTS
		// keeps the animation screen out of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
		}
	}
    
	@Override
	public void onCreate() {
		 final Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
		    // Falls back to a fixed launcher package when resolution returns no activity or
		    // returns the "android" package, which is the system chooser shown when no default
		    // home app is set.
		    if (res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
		        defaultHomePackage = res.activityInfo.packageName;
		    } else {
		        defaultHomePackage = "com.android.launcher";
		    }
		Intent alarmIntent = new Intent(DoubletapDetector.this,
				AlarmReciver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				DoubletapDetector.this, 0, alarmIntent,0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		final int TWENTY_SEC_MILLIS =1000*20;
		// Fires about every 20 seconds, inexactly, starting now, and RTC_WAKEUP wakes the device
		// for it. Because the PendingIntent uses request code 0 and flags 0, a later onCreate
		// reuses it and replaces this alarm instead of adding a second one.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() ,
				TWENTY_SEC_MILLIS, pendingIntent);
		
		super.onCreate();
	}
	
	
	@SuppressLint("NewApi")
	public String getForegroundApp() {
		String foreground_app = "";
		
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		if (SDK_NUMBER >= 21) {
			usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		}
		
		
		if (SDK_NUMBER >= 21 && usageStatsManager != null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR_OF_DAY, -8);
			Calendar cals = Calendar.getInstance();
			List < UsageStats > queryusagestats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), cals.getTimeInMillis());
			if (queryusagestats != null && queryusagestats.size() != 0) {
				// Starting from 1 means entries last used at time 0 or 1 never win. If no entry
				// beats it, position 0 is returned.
				long recentTime = 1;
				int recentPos = 0;
				for (int li = 0; li < queryusagestats.size(); li++) {
					UsageStats usageStats = queryusagestats.get(li);
					if (usageStats.getLastTimeUsed() > recentTime) {
						recentTime = usageStats.getLastTimeUsed();
						recentPos = li;
					}

				}
				if (queryusagestats.size() > recentPos) {
					foreground_app = queryusagestats.get(recentPos).getPackageName();
				}
			}
		} else {
			List < ActivityManager.RecentTaskInfo > recentTasks = activityManager.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			if (recentTasks != null) {
				ActivityManager.RecentTaskInfo recentTaskInfo = null;
				if (recentTasks.size() > 0) recentTaskInfo = recentTasks.get(0);
				if (recentTaskInfo != null) {
					foreground_app = recentTaskInfo.baseIntent.getComponent().getPackageName();
				}
			}
		}
		return foreground_app;
	}
	
	@Override
	public void onDestroy() {
		
		if(overlayView!=null){
			WindowManager winManager= (WindowManager) getSystemService(WINDOW_SERVICE);
			winManager.removeView(overlayView);
		}
		super.onDestroy();
	}

}
