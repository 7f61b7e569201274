package jp.co.drabenix.vegefru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.BillingService;

/**
 * The host's part for in-app billing: installs the stand-in of the store's billing service
 * (standin.BillingService) into the Robolectric device as the store app would be installed.
 */
public final class BillingHost {

	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE = "com.android.vending";

	private BillingHost() {
	}

	/** The store package with its billing service, bound by the BIND intent; unpaid. */
	public static void install() {
		BillingService.paid = false;
		BillingService.calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(STORE, BillingService.class.getName());
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo store = new PackageInfo();
		store.packageName = STORE;
		pm.installPackage(store);
		pm.addServiceIfNotPresent(component).exported = true;
		pm.addIntentFilterForService(component, new IntentFilter(BIND));
		Intent bind = new Intent(BIND).setPackage(STORE);
		BillingService running = Robolectric.buildService(BillingService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, running.onBind(bind));
	}

	/** A device without the store: nothing resolves or binds for the BIND intent. */
	public static void uninstall() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.clearIntentFilterForService(new ComponentName(STORE, BillingService.class.getName()));
		pm.removeService(new ComponentName(STORE, BillingService.class.getName()));
		pm.removePackage(STORE);
		shadowOf(app).declareActionUnbindable(BIND);
	}
}
