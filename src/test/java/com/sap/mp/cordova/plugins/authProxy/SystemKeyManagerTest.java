/*
 * Checks that once the user declines the system certificate chooser for a host and port, the key
 * manager answers later alias requests with no alias and does not open the chooser again. The
 * alias lookup runs on its own thread because it blocks until the chooser answers, while the test
 * thread plays the user and answers through the chooser intent's callback binder.
 */
package com.sap.mp.cordova.plugins.authProxy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.security.IKeyChainAliasCallback;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemKeyManagerTest {

	/** Asks for a client alias on another thread, as a TLS handshake does. */
	private static FutureTask<String> choose(final SystemKeyManager manager) {
		FutureTask<String> alias = new FutureTask<>(() -> manager.chooseClientAlias(new String[] {"RSA"}, null, null));
		Thread thread = new Thread(alias);
		// Daemon, so a lookup still blocked when the test ends does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return alias;
	}

	@Test
	public void aCertificateDeclinedForTheHostIsNotAskedForAgain() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemKeyManager manager = new SystemKeyManager(activity, null, "srv", 8443);
		FutureTask<String> first = choose(manager);
		Intent chooser = null;
		// Polls up to 500 times at 10 ms, about five seconds, for the chooser intent that the
		// lookup thread starts.
		for (int i = 0; i < 500 && chooser == null; i++) {
			Thread.sleep(10);
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(chooser);
		// the user declines in the key chain's chooser
		IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(null);
		assertNull(first.get(5, TimeUnit.SECONDS));

		assertNull(choose(manager).get(5, TimeUnit.SECONDS));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
