/*
 * Measures the cache size of launcher-visible apps and asks the system to free storage, both
 * through hidden PackageManager methods found by reflection. The constructor resolves which
 * getPackageSizeInfo signature exists. getTotalCacheSizeThread then builds a queue of package
 * names and walks it one package per stats callback, adding each cache size to a running total and
 * reporting to a CacheListener. deleteAppCacheThread first flags any scan in progress to stop,
 * then runs the free-storage request on a new thread. The queue, the total and the fetching and
 * interrupt flags are shared by all these methods.
 */
package com.ralvador;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppsCacheManager {

	/**
	 * May stay null, in which case progress and finish reports are skipped.
	 */
	private CacheListener cacheListener;

	/**
	 * The callback ignores every message, so the completion message from deleteAppCacheThread ends
	 * here.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	Context mContext;
	private Method methodSizePacakage;
	/**
	 * True when the resolved method takes an extra int user id. It decides how invoke is called
	 * and whether the 12288 filter applies.
	 */
	boolean mNewApi = false;
	List<String> pacakageList = null;
	long cacheTotalsize = 0;
	/**
	 * Set while a scan chain runs, so getTotalCacheSizeThread won't start a second chain over the
	 * same queue.
	 */
	boolean isFetchingCache = false;

	public AppsCacheManager(Context mContext) {
		super();
		this.mContext = mContext;
		getPackageSize();
	}

	public void setOnCacheCangeListener(CacheListener mCallback) {
		cacheListener = mCallback;
	}

	/**
	 * Tries the public two-argument form first, then a declared three-argument form with an int in
	 * the middle. Failures are swallowed, so methodSizePacakage stays null if neither exists. Once
	 * a method is found, later calls skip both lookups.
	 */
	void getPackageSize() {
		// try the old signature
		if (methodSizePacakage == null) {
			Class<?> packageManagerClass = mContext.getPackageManager().getClass();
			Class<?>[] parameterTypes = new Class[2];
			parameterTypes[0] = String.class;
			try {
				parameterTypes[1] = Class
						.forName("android.content.pm.IPackageStatsObserver");
				Method method = packageManagerClass.getMethod(
						"getPackageSizeInfo", parameterTypes);
				method.setAccessible(true);
				methodSizePacakage = method;
				mNewApi = false;
			} catch (Exception e) {
			}

		}

		// try the signature with a user id
		if (methodSizePacakage == null) {
			Class<?> packageManagerClass = mContext.getPackageManager().getClass();
			Class<?>[] parameterTypes = new Class[3];
			parameterTypes[0] = String.class;
			parameterTypes[1] = int.class;
			try {
				parameterTypes[2] = Class
						.forName("android.content.pm.IPackageStatsObserver");
				Method method = packageManagerClass.getDeclaredMethod(
						"getPackageSizeInfo", parameterTypes);
				method.setAccessible(true);
				methodSizePacakage = method;
				mNewApi = true;
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The size goes to deleteAppCache's 3 MB check. Its boolean result is dropped and only an
	 * empty message is sent to handler.
	 */
	public void deleteAppCacheThread(final long size) {
		interruptGetCacheSize();
		new Thread(null, new Runnable() {

			@Override
			public void run() {
				deleteAppCache(mContext, size);
				handler.sendEmptyMessage(0);

			}
		}, "Start").start();
	}

	public void getTotalCacheSizeThread() {
		if (!isFetchingCache) {
			getPackageSize();
			getCacheSizeWorker();

		}
	}

	void getCacheSizeWorker() {
		cacheTotalsize = 0;
		// The queue is rebuilt only when it is empty, so a finished or interrupted scan starts
		// over from all launcher apps. A package with several launcher activities is queued once
		// per activity.
		if (pacakageList == null || pacakageList.size() == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> pkgAppsList = mContext.getPackageManager()
					.queryIntentActivities(intent, 0);
			pacakageList = new ArrayList<String>();
			for (ResolveInfo reInfo : pkgAppsList) {
				pacakageList.add(reInfo.activityInfo.packageName);

			}
		}

		if (pacakageList != null && pacakageList.size() > 0) {
			isFetchingCache = true;
			getCachePacakgeImpl();
		}

	}

	/**
	 * The three-argument form is called with user id 0. If invoke throws, including when no method
	 * was resolved and the field is null, the chain moves straight to the next package. Otherwise
	 * it continues from onGetStatsCompleted.
	 */
	void getPackageCacheSizeItem(String packageName) {

		PacakageStats stats = new PacakageStats(mContext);
		if (mNewApi) {
			try {
				methodSizePacakage.invoke(mContext.getPackageManager(),
						packageName, 0, stats);
			} catch (Exception ignored) {
				getCachePacakgeImpl();
			}

		} else {
			try {
				methodSizePacakage.invoke(mContext.getPackageManager(),
						packageName, stats);
			} catch (Exception ignored) {
				getCachePacakgeImpl();
			}

		}
	}

	private boolean getCacheInterpt = false;

	void interruptGetCacheSize() {
		// A stop is requested only if a scan is in progress, and it takes effect at the next
		// getCachePacakgeImpl step.
		getCacheInterpt = isFetchingCache;
	}

	/**
	 * Handles one package per call. The next call comes from the stats callback, or at once if
	 * the size can't be asked for, so the scan is a chain of callbacks, not a loop. Progress is
	 * reported whenever the remaining count is a multiple of 10. An interrupt ends the chain at the
	 * next step and empties the queue, so the next scan starts afresh.
	 */
	void getCachePacakgeImpl() {
		if (getCacheInterpt) {
			getCacheInterpt = false;
			isFetchingCache = false;
			// Emptying the queue makes getCacheSizeWorker rebuild it on the next scan.
			pacakageList.clear();

		} else {
			if (pacakageList != null && pacakageList.size() > 0) {

				// Example: with 25 packages queued, reports fire when 20 and then 10 remain,
				// before the next package is taken. The totals at those points cover 5 and 15
				// packages.
				if (pacakageList.size() % 10 == 0) {
					if (cacheListener != null) {
						cacheListener.onCacheReport(cacheTotalsize);
					}

				}

				String packageName = pacakageList.get(0);
				pacakageList.remove(0);
				if (packageName != null) {
					getPackageCacheSizeItem(packageName);
				}

			} else {
				if (cacheListener != null) {
					cacheListener.onCacheFinished(cacheTotalsize);
				}
				isFetchingCache = false;
			}

		}

	}

	/**
	 * Each reply adds one package's cacheSize to the shared total and then calls the next step, so
	 * replies drive the chain forward.
	 */
	public class PacakageStats extends IPackageStatsObserver.Stub {
		Context mContext;

		PacakageStats(Context context) {
			mContext = context;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {

			if (mNewApi) {
				// With the user-id form, a package reporting exactly 12288 bytes is left out of
				// the total. The succeeded flag is not consulted on either path.
				if (pStats.cacheSize != 12288)
					cacheTotalsize += pStats.cacheSize;

			} else {
				cacheTotalsize += pStats.cacheSize;
			}
			getCachePacakgeImpl();
		}

	}

	/**
	 * Written by the catch blocks and by PacakageData's callback. deleteAppCache reads it right
	 * after the invoke calls, so it reflects only a callback that has already run by then.
	 */
	static boolean clearCacheResult;

	/**
	 * Looks up freeStorageAndNotify(long, IPackageDataObserver) on PackageManager and invokes it
	 * on the context's package manager. Returns false for a null context or a failed lookup.
	 */
	public static boolean deleteAppCache(Context context, long space) {
		boolean clearedCache = false;
		if (context != null) {

			try {
				Class<?> packageManagerClass = Class
						.forName("android.content.pm.PackageManager");
				Class<?>[] parameterTypes = new Class[2];
				parameterTypes[0] = Long.TYPE;
				parameterTypes[1] = Class
						.forName("android.content.pm.IPackageDataObserver");
				Method freeStorageMethod = packageManagerClass.getDeclaredMethod(
						"freeStorageAndNotify", parameterTypes);
				freeStorageMethod.setAccessible(true);
				clearCacheResult = false;
				PacakageData stats = new PacakageData();

				// Requests under 3 × 1024 × 1024 = 3145728 bytes first ask to free 2147483647
				// bytes. Every call then asks for 200 times that, 429496729400 bytes.
				if (space < 1024 * 1024 * 3) {
					try {
						freeStorageMethod.invoke(context.getPackageManager(),
								Long.parseLong("2147483647"), stats);
					} catch (Exception ignored) {
						// A failed invoke also sets the result to true.
						clearCacheResult = true;

					}
				}

				try {
					freeStorageMethod.invoke(context.getPackageManager(),
							200 * Long.parseLong("2147483647"), stats);
				} catch (Exception e) {

					// The same applies here: a failure of the large request also counts as true.
					clearCacheResult = true;
				}

				clearedCache = clearCacheResult;

			} catch (Exception e) {

			}

		}
		return clearedCache;

	}

	/**
	 * Its only effect is to mark the shared static result true when the system reports completion,
	 * whatever the succeeded flag says.
	 */
	public static class PacakageData extends IPackageDataObserver.Stub {

		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded) {
			clearCacheResult = true;

		}

	}

	/**
	 * onCacheReport receives the running total whenever the queue size is a multiple of ten.
	 * onCacheFinished receives the final total when the queue empties.
	 */
	public interface CacheListener {
		public void onCacheReport(long cacheSize);

		public void onCacheFinished(long cacheSize);
	}

}
