package com.zenvaria.codeguard.pro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's set-up: shadows that let the real TabActivity, TabHost and SearchManager code run.
 */
public final class HostShadows {
	private HostShadows() {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
		@RealObject
		TabActivity real;

		@Implementation
		protected TabHost getTabHost() {
			return reflector(TabActivityReflector.class, real).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabActivityReflector.class, real).getTabWidget();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return reflector(TabActivityReflector.class, real).getCurrentActivity();
		}
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();

		@Direct
		Activity getCurrentActivity();
	}

	@Implements(TabHost.class)
	public static class TabHostShadow {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(SearchManager.class)
	public static class SearchManagerShadow {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) {
			Context context = RuntimeEnvironment.getApplication();
			try {
				return SearchableInfo.getActivityMetaData(context,
						context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA), 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}
}
