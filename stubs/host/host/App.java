/*
 * Stand-in for the Cordova app around the plug-ins (the host), run under Robolectric: an attached
 * activity, the real Cordova interface, web view and plug-in manager, and the plug-ins that
 * plugin.xml registers.
 */
package host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;

import org.apache.cordova.AllowListPlugin;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One start of the app: what an app's CordovaActivity sets up, with every plug-in result kept as a
 * line "callbackId STATUS keep=BOOL message".
 */
public class App {

	public final List<String> results = new ArrayList<String>();
	public final AppCompatActivity activity;
	public final CordovaWebViewImpl webView;
	/** Whether the user denies the permissions that the plug-ins ask for. */
	public boolean denyPermissions;

	private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>() {
				// a cached pool: a new thread for each task that finds none free
				@Override
				public boolean offer(Runnable r) {
					return false;
				}
			});
	private final ExecutorService bridge = Executors.newSingleThreadExecutor();
	private final Queue<String> pagesToLoad = new ConcurrentLinkedQueue<String>();
	/** Runs the JobIntentService work that plug-ins enqueue, one at a time, as Android does. */
	private final ExecutorService jobs = Executors.newSingleThreadExecutor();
	private final AtomicInteger jobsRunning = new AtomicInteger();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int callbackCount;
	private final CordovaInterfaceImpl cordova;
	/** The permissions that plugin.xml puts in the app's manifest: the ones the user can allow. */
	private final List<String> manifestPermissions = new ArrayList<String>();
	private ShadowActivity.PermissionsRequest answeredPermissions;

	/**
	 * Start the app with the given preferences (name, value) on top of config.xml's.
	 */
	public App(Map<String, String> preferences) throws Exception {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		// the app's res/xml/config.xml, with the features that plugin.xml adds to it
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(activity);
		config.parse(parser("plugin.xml"));
		CordovaPreferences prefs = config.getPreferences();
		for (Map.Entry<String, String> preference : preferences.entrySet()) {
			prefs.set(preference.getKey(), preference.getValue());
		}
		List<PluginEntry> entries = new ArrayList<PluginEntry>(config.getPluginEntries());
		entries.add(new PluginEntry(AllowListPlugin.PLUGIN_NAME, new AllowListPlugin(activity)));

		// the device's storage is this machine's
		File files = activity.getFilesDir();
		ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096), (int) (files.getFreeSpace() / 4096),
				(int) (files.getUsableSpace() / 4096));
		cordova = new CordovaInterfaceImpl(activity, threadPool);
		Matcher permission = Pattern.compile("<uses-permission android:name=\"([^\"]+)\"").matcher(Files.readString(Paths.get("plugin.xml")));
		while (permission.find()) {
			manifestPermissions.add(permission.group(1));
		}
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs)) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				synchronized (results) {
					results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " keep="
							+ result.getKeepCallback() + " " + result.getMessage());
				}
			}

			@Override
			public void loadUrlIntoView(String url, boolean recreatePlugins) {
				super.loadUrlIntoView(url, recreatePlugins);
				pagesToLoad.add(url);
			}

			@Override
			public void sendJavascript(String statement) {
				// the page's script: a navigation is a page load
				Matcher navigation = Pattern.compile("window\\.location\\.replace\\('(.*)'\\);?").matcher(statement);
				if (navigation.matches()) {
					pagesToLoad.add(navigation.group(1));
				}
			}
		};
		webView.init(cordova, entries, prefs);
		cordova.onCordovaInit(webView.getPluginManager());
		settle(5000);
	}

	private static XmlPullParser parser(String file) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new FileReader(file));
		return parser;
	}

	/**
	 * Run a call as the JavaScript bridge does, on its own thread, then wait for its work to settle.
	 */
	public String exec(String service, String action, String args, long timeoutMillis) throws Exception {
		String callbackId = start(service, action, args);
		settle(timeoutMillis);
		return callbackId;
	}

	/**
	 * Run a call as the JavaScript bridge does, without waiting for the work it leaves running.
	 */
	public String start(String service, String action, String args) throws Exception {
		final String callbackId = service + (++callbackCount);
		onBridge(() -> {
			webView.getPluginManager().exec(service, action, callbackId, args);
			return null;
		});
		return callbackId;
	}

	/**
	 * Run work on the bridge thread, running the main looper until it is done.
	 */
	private <T> T onBridge(Callable<T> work) throws Exception {
		Future<T> done = bridge.submit(work);
		while (!done.isDone()) {
			runMainLooper();
			Thread.sleep(1);
		}
		return done.get();
	}

	/**
	 * Send an HTTP request as the web view would (a JSON body, if any) and keep the answer as a
	 * result line "http STATUS BODY".
	 */
	public void http(String method, String url, String body) throws Exception {
		String answer = onBridge(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			return "http " + status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		});
		synchronized (results) {
			results.add(answer);
		}
	}

	/**
	 * Set a boolean in the app's default shared preferences, as the app's settings do.
	 */
	public void setting(String name, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean(name, value).commit();
	}

	/**
	 * Load a page as the web view does: Cordova's web view client is told it started and finished.
	 */
	public void loadPage(String url) throws Exception {
		WebView view = (WebView) webView.getEngine().getView();
		WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		runMainLooper();
		client.onPageFinished(view, url);
		settle(5000);
	}

	public void pause() throws Exception {
		webView.handlePause(true);
		settle(5000);
	}

	public void resume() throws Exception {
		webView.handleResume(true);
		settle(5000);
	}

	/**
	 * Close the app as Android does: pause, stop, destroy.
	 */
	public void destroy() {
		webView.handlePause(false);
		webView.handleStop();
		webView.handleDestroy();
		runMainLooper();
		bridge.shutdown();
		jobs.shutdown();
	}

	/**
	 * The results that came since the given count.
	 */
	public List<String> resultsSince(int count) {
		synchronized (results) {
			return new ArrayList<String>(results.subList(count, results.size()));
		}
	}

	/**
	 * Run the main looper and wait until the plug-ins' threads are idle and no result has come for
	 * a while, or until the time is up. A page that a plug-in loads is loaded as the web view would,
	 * and shown as a result line "page URL".
	 */
	public void settle(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		int seen = results.size();
		while (System.currentTimeMillis() < end) {
			runMainLooper();
			answerPermissions();
			String url = pagesToLoad.poll();
			if (url != null) {
				synchronized (results) {
					results.add("page " + url);
				}
				loadPage(url);
			}
			runJobs();
			if (results.size() != seen || threadPool.getActiveCount() > 0 || jobsRunning.get() > 0) {
				seen = results.size();
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 300) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Answer the activity's last permission request as Android does once the user has chosen: the
	 * permissions that the manifest lists are granted unless the user denies them, and Cordova is
	 * handed the result.
	 */
	private void answerPermissions() throws Exception {
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answeredPermissions) {
			return;
		}
		answeredPermissions = request;
		int[] grantResults = new int[request.requestedPermissions.length];
		for (int i = 0; i < grantResults.length; i++) {
			String name = request.requestedPermissions[i];
			if (!denyPermissions && manifestPermissions.contains(name)) {
				Shadows.shadowOf(activity.getApplication()).grantPermissions(name);
				grantResults[i] = PackageManager.PERMISSION_GRANTED;
			} else {
				grantResults[i] = PackageManager.PERMISSION_DENIED;
			}
		}
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grantResults);
	}

	public void sleep(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			runMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Hand each enqueued work item to its service's onHandleWork, on the service's own thread.
	 */
	private void runJobs() throws Exception {
		for (Object[] item; (item = HostJobScheduler.work.poll()) != null;) {
			final Intent intent = ((JobWorkItem) item[1]).getIntent();
			final Class<?> type = Class.forName(((JobInfo) item[0]).getService().getClassName());
			// one service instance takes all its work, as a running service does on Android
			final Service service = services.computeIfAbsent(type,
					t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
			final Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
			onHandleWork.setAccessible(true);
			jobsRunning.incrementAndGet();
			jobs.execute(() -> {
				try {
					onHandleWork.invoke(service, intent);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				} finally {
					jobsRunning.decrementAndGet();
				}
			});
		}
	}

	private static void runMainLooper() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
