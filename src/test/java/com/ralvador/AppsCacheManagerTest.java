/*
 * Checks the cache scan and cache freeing against a package manager whose packages, launcher
 * entries and per-package cache sizes each test sets up. scanner() registers three packages and a
 * listener that records each final total in finished. The scan results are then read from the main
 * looper. Two nested shadows replace the platform's hidden size query and storage-freeing calls so
 * a test can refuse one package or log the requested sizes.
 */
package com.ralvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsCacheManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

	/**
	 * Registers stats for an installed package, so a later size query for that package reports
	 * cacheSize.
	 */
	private void setCacheSize(String packageName, long cacheSize) throws Exception {
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheSize;
		packages.addPackage(app.getPackageManager().getPackageInfo(packageName,
				PackageManager.GET_ACTIVITIES), stats);
	}

	/**
	 * Every onCacheFinished total lands here in call order; JUnit makes a new test object per
	 * test, so the list starts empty each time.
	 */
	private final List<Long> finished = new ArrayList<Long>();

	/**
	 * The game has a launcher activity, the service package has none, and the app's own package is
	 * resolved from its manifest; the expected total of 1100 = 100 + 1000 shows the 5000 of the
	 * package without a launcher entry is left out.
	 */
	private AppsCacheManager scanner() throws Exception {
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		packages.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(game, launcher);
		packages.addPackage("com.example.service");
		setCacheSize(app.getPackageName(), 100);
		setCacheSize("com.example.game", 1000);
		setCacheSize("com.example.service", 5000);
		AppsCacheManager manager = new AppsCacheManager(app);
		manager.setOnCacheCangeListener(new AppsCacheManager.CacheListener() {
			public void onCacheReport(long cacheSize) {
			}

			public void onCacheFinished(long cacheSize) {
				finished.add(cacheSize);
			}
		});
		return manager;
	}

	@Test
	public void totalCacheSizeAddsUpLauncherApps() throws Exception {
		scanner().getTotalCacheSizeThread();
		shadowOf(app.getMainLooper()).idle();

		assertEquals(Arrays.asList(1100L), finished);
	}

	@Test
	public void scanAfterCacheDeletionCountsEveryApp() throws Exception {
		AppsCacheManager manager = scanner();
		// The expected list holds two totals of 1100 from the three scans started here, so the
		// test pins both the number of reports and each sum.
		manager.deleteAppCacheThread(0);
		manager.getTotalCacheSizeThread();
		shadowOf(app.getMainLooper()).idle();

		manager.getTotalCacheSizeThread();
		manager.deleteAppCacheThread(0);
		shadowOf(app.getMainLooper()).idle();
		manager.getTotalCacheSizeThread();
		shadowOf(app.getMainLooper()).idle();

		assertEquals(Arrays.asList(1100L, 1100L), finished);
	}

	/** The phone refuses the size of one app. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class RefusingPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Throwing for one package makes its size query fail; the expected total of 100 shows the
		 * scan skips the game's 1000 and still reports.
		 */
		@Implementation
		protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
			if (packageName.equals("com.example.game")) {
				throw new SecurityException(packageName);
			}
			super.getPackageSizeInfoAsUser(packageName, userId, observer);
		}
	}

	@Test
	@Config(shadows = RefusingPackageManager.class)
	public void scanSkipsAnAppWhoseSizeIsRefused() throws Exception {
		scanner().getTotalCacheSizeThread();
		shadowOf(app.getMainLooper()).idle();

		assertEquals(Arrays.asList(100L), finished);
	}

	/** The phone frees what it can and reports at once. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class FreeingPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Static, so its entries outlive a call and must be cleared between the two checks below.
		 */
		static final List<Long> requested = new ArrayList<Long>();

		@Implementation
		protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
			requested.add(size);
			try {
				// Reports success at once, so deleteAppCache gets its answer without waiting.
				observer.onRemoveCompleted(null, true);
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	@Config(shadows = FreeingPackageManager.class)
	public void deleteAppCacheAsksTwiceOnlyBelowThreeMegabytes() {
		assertTrue(AppsCacheManager.deleteAppCache(app, 3000000));
		// 3000000 leads to two requests, the second 200 times the first; the factor is applied to
		// a long, so the product does not overflow.
		assertEquals(Arrays.asList(2147483647L, 200 * 2147483647L), FreeingPackageManager.requested);

		FreeingPackageManager.requested.clear();
		// 4 * 1024 * 1024 = 4194304 gets only the larger request.
		assertTrue(AppsCacheManager.deleteAppCache(app, 4 * 1024 * 1024));
		assertEquals(Arrays.asList(200 * 2147483647L), FreeingPackageManager.requested);
	}
}
