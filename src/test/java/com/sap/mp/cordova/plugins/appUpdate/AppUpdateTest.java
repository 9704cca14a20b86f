/*
 * Tests the AppUpdate plugin under Robolectric by driving a host App against a local Server that
 * serves zips from a temporary folder. Each test starts with a fresh server and an App that has
 * loaded the bundled page, and both are torn down afterwards. Actions run through exec, and each
 * call appends result strings of the form "AppUpdateN STATUS keep=… payload" to app.results. N
 * counts the calls made on that App, so later expectations depend on how many calls came before.
 * Page loads show up in the same list as "page <url>" entries, which lets a test check which page
 * is open.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.App;
import server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	private static final String BUNDLED = "file:///android_asset/www/index.html";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private App app;

	@Before
	public void start() throws Exception {
		// Served zips go in the "apps" folder under this same root, where serve puts them.
		server = new Server(0, folder.getRoot());
		app = new App(Collections.<String, String>emptyMap());
		app.loadPage(BUNDLED);
	}

	@After
	public void stop() {
		app.destroy();
		server.stop();
	}

	/** Puts a zip of the given entries (name, content, ...) into the server's apps folder. */
	private void serve(String name, String... entries) throws Exception {
		// Entries alternate name and content, so an odd count would run past the array on the last
		// content.
		File apps = new File(folder.getRoot(), "apps");
		apps.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(apps, name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private List<String> run(String action) throws Exception {
		// Only results added by this call are returned, so earlier calls do not leak into the
		// expectations.
		int before = app.results.size();
		// Only "update" needs the server's address; every other action is sent an empty argument
		// array.
		app.exec("AppUpdate", action, "update".equals(action)
				? "[{\"serverHost\":\"localhost\",\"serverPort\":" + server.getPort() + ",\"applicationConnectionId\":\"app1\"}]"
				: "[]", 20000);
		return app.resultsSince(before);
	}

	private File documents() {
		// The installed app lives in "documents" under the app's files directory; the tests read
		// installed files from here.
		return new File(app.activity.getFilesDir(), "documents");
	}

	private String installedPage() {
		return "page file://" + new File(documents(), "index.html");
	}

	private void installRevision2() throws Exception {
		serve("2-complete.zip", "www/index.html", "rev2", "www/a.js", "a2", "www/b.js", "b2", "config.xml",
				"<widget xmlns=\"http://www.w3.org/ns/widgets\"><content src=\"index.html\"/></widget>");
		List<String> update = run("update");
		// The last result is the final "OK", so updateready is expected second to last.
		assertTrue(update.toString(), update.get(update.size() - 2).endsWith("{\"type\":\"updateready\",\"revision\":2}"));
		// the answer comes from the install's thread and the page load from the UI thread, in either order
		List<String> reload = run("reloadApp");
		// Sorting fixes the order: "AppUpdate2…" sorts before "page…" because upper-case 'A' comes
		// before 'p'.
		Collections.sort(reload);
		// The answer is AppUpdate2 because reloadApp is the second call on this App, after update.
		assertEquals(Arrays.asList("AppUpdate2 OK keep=false \"OK\"", installedPage()), reload);
	}

	@Test
	public void completeUpdateIsInstalledAndOpenedAtTheNextStart() throws Exception {
		installRevision2();
		assertEquals("rev2", new String(Files.readAllBytes(new File(documents(), "index.html").toPath()), StandardCharsets.UTF_8));

		// A new App over the same files checks that the installed revision is opened at startup
		// instead of the bundled page.
		app.destroy();
		app = new App(Collections.<String, String>emptyMap());
		int before = app.results.size();
		app.loadPage(BUNDLED);
		assertEquals(Collections.singletonList(installedPage()), app.resultsSince(before));
	}

	@Test
	public void installStoppedMidwayIsUndoneAtTheNextStart() throws Exception {
		installRevision2();
		// revision 3's config.xml cannot be read, so its install stops after its files were moved in
		serve("3-complete.zip", "www/index.html", "rev3", "config.xml", "<widget");
		List<String> update = run("update");
		assertTrue(update.toString(), update.get(update.size() - 2).endsWith("{\"type\":\"updateready\",\"revision\":3}"));
		run("reloadApp");

		app.destroy();
		app = new App(Collections.<String, String>emptyMap());
		app.loadPage(BUNDLED);
		// After the restart, revision 2's files are back, including a.js, which revision 3 did not
		// ship.
		assertEquals("rev2", new String(Files.readAllBytes(new File(documents(), "index.html").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(documents(), "a.js").exists());
	}

	@Test
	public void deltaUpdateChangesAndDeletesFiles() throws Exception {
		// a first delta is applied to a copy of the bundled app
		serve("2-delta.zip", "www/a.js", "a2", "www/b.js", "b2");
		List<String> update = run("update");
		assertTrue(update.toString(), update.get(update.size() - 2).endsWith("{\"type\":\"updateready\",\"revision\":2}"));
		run("reloadApp");
		// The first delta is laid over a copy of the bundled app, so index.html still holds the
		// bundled content.
		assertTrue(new String(Files.readAllBytes(new File(documents(), "index.html").toPath()), StandardCharsets.UTF_8).contains("Bundled app"));
		// The .smpdelta file lists b.js as deleted, so after this update only a.js and the bundled
		// index.html remain.
		serve("3-delta.zip", "www/a.js", "a3", ".smpdelta", "{\"delta\":{\"deleted\":[\"www/b.js\"]}}");
		update = run("update");
		assertTrue(update.toString(), update.get(update.size() - 2).endsWith("{\"type\":\"updateready\",\"revision\":3}"));
		run("reloadApp");
		String[] files = documents().list();
		Arrays.sort(files);
		assertEquals("[a.js, index.html]", Arrays.toString(files));
		assertEquals("a3", new String(Files.readAllBytes(new File(documents(), "a.js").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void noAppOnTheServerMeansNoUpdate() throws Exception {
		assertEquals(Arrays.asList("AppUpdate1 OK keep=true {\"type\":\"checking\"}",
				"AppUpdate1 OK keep=true {\"type\":\"noupdate\"}", "AppUpdate1 OK keep=false \"OK\""), run("update"));
	}

	@Test
	public void theBundledRevisionCountsAgainstTheServers() throws Exception {
		installRevision2();
		// With revision 2 gone from the server, the update reports revision 1, the bundled app.
		new File(folder.getRoot(), "apps/2-complete.zip").delete();
		assertTrue(run("update").contains("AppUpdate3 OK keep=true {\"type\":\"updateready\",\"revision\":1}"));
		// Reloading revision 1 opens the bundled page, not a copy in documents.
		assertEquals(Arrays.asList("AppUpdate4 OK keep=false \"OK\"", "page " + BUNDLED), run("reloadApp"));
		serve("1-complete.zip", "www/index.html", "rev1");
		// Serving revision 1 now gives noupdate, since the bundled revision 1 is already the one
		// in use.
		assertTrue(run("update").contains("AppUpdate5 OK keep=true {\"type\":\"noupdate\"}"));
	}

	@Test
	public void resetReturnsToTheBundledApp() throws Exception {
		installRevision2();
		// AppUpdate3 because installRevision2 made two calls; reset opens the bundled page and
		// empties documents.
		assertEquals(Arrays.asList("AppUpdate3 OK keep=false \"OK\"", "page " + BUNDLED), run("reset"));
		assertEquals(0, documents().list().length);
	}

	@Test
	public void cancelDownloadStopsTheDownload() throws Exception {
		// Random content with a fixed seed, at least 4 MiB once encoded, so the download lasts
		// long enough to report progress before it is cancelled.
		byte[] noise = new byte[4 << 20];
		new Random(1).nextBytes(noise);
		serve("2-complete.zip", "www/index.html", new String(noise, StandardCharsets.ISO_8859_1));
		// start does not wait for the result, unlike run, so the download is still running when
		// the loop below begins.
		app.start("AppUpdate", "update",
				"[{\"serverHost\":\"localhost\",\"serverPort\":" + server.getPort() + "}]");
		// Waits up to 1000 rounds of 10 ms for the first progress event.
		for (int i = 0; i < 1000 && !app.results.toString().contains("\"type\":\"progress\""); i++) {
			app.sleep(10);
		}
		assertTrue(app.results.toString().contains("\"type\":\"progress\""));
		// AppUpdate2 because the update started above was call 1; no updateready may follow the
		// cancel.
		assertTrue(run("cancelDownload").contains("AppUpdate2 OK keep=false \"OK\""));
		assertFalse(app.results.toString().contains("updateready"));
	}

	@Test
	public void switchedOffByTheSettingTheActionsAreRefused() throws Exception {
		app.setting("appUpdateEnabled", false);
		// With the setting off, update is refused with INVALID_ACTION as its only result; turning
		// it back on lets the next update start checking.
		assertEquals(Collections.singletonList("AppUpdate1 INVALID_ACTION keep=false \"Invalid action\""), run("update"));
		app.setting("appUpdateEnabled", true);
		assertTrue(run("update").get(0).endsWith("{\"type\":\"checking\"}"));
	}
}
