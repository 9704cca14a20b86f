/*
 * Stand-in for the Cordova app around the plug-ins (the host): the start. It runs a script of calls
 * in an App under Robolectric and prints every plug-in result on one line.
 */
package host;

import example.OfflineStoreExample;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: Host SCRIPT. Each line of the script is one of:
 * <pre>
 * exec SERVICE ACTION [JSON-ARRAY]   a call through the plug-in manager, as the JavaScript bridge makes it
 * start SERVICE ACTION [JSON-ARRAY]  the same, without waiting for the work it leaves running
 * page URL                           a page load (the web view client's page started and finished)
 * pause | resume                     the activity pauses or resumes
 * preference NAME VALUE              a preference for the next start
 * setting NAME true|false            a boolean in the app's default shared preferences
 * restart                            a new start of the app over the same app files
 * sleep MILLIS                       wait that long, running the main looper
 * permissions deny                   the user denies the permissions that the plug-ins ask for from then on
 * http METHOD URL [BODY]             an HTTP request as the web view sends it (to the local OData server)
 * example HOST PORT                  the offline store API's example (example.OfflineStoreExample) against
 *                                    the server stand-in at HOST:PORT
 * </pre>
 * Blank lines and lines starting with # are skipped. ${offlineServiceRoot} stands for the last
 * offline service root that a result gave.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	private static final Pattern OFFLINE_SERVICE_ROOT = Pattern.compile("\"offlineServiceRoot\":\"([^\"]*)\"");

	/** The offline service root that the last printed result gave. */
	private String offlineServiceRoot = "";
	/** Whether the user denies permissions, from a "permissions deny" line on. */
	private boolean denyPermissions;

	public static void main(String[] args) {
		System.setProperty("host.script", args[0]);
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Map<String, String> preferences = new LinkedHashMap<String, String>();
		App app = new App(preferences);
		int printed = print(app, 0);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
			line = line.trim().replace("${offlineServiceRoot}", offlineServiceRoot);
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+", 4);
			switch (words[0]) {
			case "exec":
				app.exec(words[1], words[2], words.length > 3 ? words[3] : "[]", 60000);
				break;
			case "start":
				app.start(words[1], words[2], words.length > 3 ? words[3] : "[]");
				break;
			case "setting":
				app.setting(words[1], Boolean.parseBoolean(words[2]));
				break;
			case "http":
				app.http(words[1], words[2], words.length > 3 ? words[3] : null);
				break;
			case "example":
				List<String> out = new ArrayList<>();
				try {
					OfflineStoreExample.run(app.activity.getApplicationContext(), words[1], Integer.parseInt(words[2]), out);
				} finally {
					synchronized (app.results) {
						app.results.addAll(out);
					}
				}
				break;
			case "page":
				app.loadPage(words[1]);
				break;
			case "pause":
				app.pause();
				break;
			case "resume":
				app.resume();
				break;
			case "preference":
				preferences.put(words[1], words[2]);
				break;
			case "restart":
				app.destroy();
				app = new App(preferences);
				app.denyPermissions = denyPermissions;
				printed = 0;
				break;
			case "permissions":
				denyPermissions = "deny".equals(words[1]);
				app.denyPermissions = denyPermissions;
				break;
			case "sleep":
				app.sleep(Long.parseLong(words[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown script line: " + line);
			}
			printed = print(app, printed);
		}
		app.destroy();
	}

	private int print(App app, int printed) {
		List<String> lines = app.resultsSince(printed);
		for (String line : lines) {
			System.out.println(line);
			Matcher root = OFFLINE_SERVICE_ROOT.matcher(line);
			if (root.find()) {
				offlineServiceRoot = root.group(1).replace("\\/", "/");
			}
		}
		return printed + lines.size();
	}
}
