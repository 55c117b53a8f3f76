/*
 * Robolectric shadows that send TabActivity, ActivityGroup and Activity getters back to the
 * framework's own methods through @Direct reflectors, so the tab host and its content activities
 * run on real code. Empty shadows take over TabHost and TabSpec, and the sandbox check always
 * answers false. SearchManager builds searchable info from activity meta-data, and Xml.parse is
 * served by the JDK's SAX parser.
 */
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
			return reflector(ActivityGroupReflector.class, real).getCurrentActivity();
		}
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}

	@ForType(android.app.ActivityGroup.class)
	interface ActivityGroupReflector {
		@Direct
		Activity getCurrentActivity();
	}

	/** Tab content activities read their TabActivity through the real getParent. */
	@Implements(Activity.class)
	public static class ActivityShadow extends org.robolectric.shadows.ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			return reflector(ActivityReflector.class, real).getParent();
		}
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		Activity getParent();
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * Named by string because the class isn't in the public SDK; answering false means no started
	 * intent is treated as a sandbox one.
	 */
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
			// Reads the activity's meta-data through the package manager; an unknown component
			// gives null, the same as having no searchable info.
			Context context = RuntimeEnvironment.getApplication();
			try {
				return SearchableInfo.getActivityMetaData(context,
						context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA), 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	/** Host: android.util.Xml.parse needs the device's native Expat, absent here; the JDK's SAX parser stands in. */
	@Implements(android.util.Xml.class)
	public static class XmlShadow {
		@Implementation
		protected static void parse(String xml, org.xml.sax.ContentHandler handler) throws Exception {
			javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newDefaultInstance();
			// Namespace-aware, so the handler receives namespace URIs and local names.
			factory.setNamespaceAware(true);
			org.xml.sax.XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		}
	}
}
