/*
 * Drives the end-to-end trace plugin through the test app host. Each test issues plugin actions as
 * text, then checks the callback results and the trace files that a local server writes under the
 * temporary folder. Only the upload action reports a result in these tests, so each run expects
 * one result. The tests cover trace content and flags, refusals from the server and the client,
 * and recovery after a failed write.
 */
package com.sap.mp.cordova.plugins.e2etrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smp.client.supportability.Supportability;

import host.App;
import server.Server;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class E2ETraceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private App app;

	@Before
	public void start() throws Exception {
		// Each test is a new app process: the trace manager of the last one is gone.
		Field manager = Supportability.class.getDeclaredField("e2eTraceManager");
		manager.setAccessible(true);
		manager.set(Supportability.getInstance(), null);
		server = new Server(0, folder.getRoot());
		app = new App(Collections.<String, String>emptyMap());
	}

	@After
	public void stop() {
		app.destroy();
		server.stop();
	}

	/** Runs the calls and returns the results they gave. */
	private List<String> run(String... calls) throws Exception {
		int before = app.results.size();
		for (String call : calls) {
			// Splits each call at its first space into the action name and its JSON argument
			// array; an action with no arguments gets "[]".
			String[] words = call.split(" ", 2);
			app.exec("E2ETrace", words[0], words.length > 1 ? words[1] : "[]", 10000);
		}
		// Only results added after the count taken before the calls are returned, so earlier calls
		// are not counted.
		return app.resultsSince(before);
	}

	private String upload(String connectionId) {
		// With a null id the applicationConnectionId key is left out, and the server refuses that
		// upload with 404, as the refusal test shows.
		return "uploadTrace [{\"serverHost\":\"localhost\",\"serverPort\":" + server.getPort()
				+ (connectionId != null ? ",\"applicationConnectionId\":\"" + connectionId + "\"" : "") + "}]";
	}

	private String uploaded(int n) throws Exception {
		// The n-th upload the server stored, read as UTF-8 from btx/n.xml under the temporary
		// folder.
		return new String(Files.readAllBytes(new File(folder.getRoot(), "btx/" + n + ".xml").toPath()), "UTF-8");
	}

	/**
	 * One traced GET and its 200 response, which is enough for an upload to succeed.
	 */
	private static final String[] ONE_REQUEST = {
			"traceBefore [{\"method\":\"GET\",\"url\":\"http://localhost/a\",\"headers\":{}}]",
			"traceAfter [\"http://localhost/a\",{\"status\":200,\"data\":\"hello\"}]" };

	@Test
	public void traceOfTwoRequestsIsUploaded() throws Exception {
		// Only the final upload reports a result; the other actions give none.
		List<String> results = run("setTraceLevel [\"HIGH\"]", "startTrace [\"checkout\"]",
				ONE_REQUEST[0], ONE_REQUEST[1], "traceAfter [\"http://localhost/never-traced\",{\"status\":200}]",
				"traceBefore [{\"method\":\"POST\",\"url\":\"http://localhost/b\",\"headers\":{\"Accept\":\"text/xml\"}}]",
				"traceAfter [\"http://localhost/b\",{\"status\":500}]", "endTrace", upload("app1"));
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(" OK keep=false \"OK\""));
		String btx = uploaded(1);
		// The trace name from startTrace and the flag value for the HIGH level both appear as
		// attributes in the stored BTX.
		assertTrue(btx, btx.contains("name=\"checkout\"") && btx.contains("traceFlags=\"00000D9F\""));
		assertTrue(btx, btx.contains("GET http://localhost/a</requestLine>") && btx.contains("<returnCode>200</returnCode>"));
		assertTrue(btx, btx.contains("POST http://localhost/b</requestLine>") && btx.contains("<returnCode>500</returnCode>"));
		// The request's own headers are written first, followed by the correlation header that the
		// trace adds.
		assertTrue(btx, btx.contains("Accept: text/xml\nX-CorrelationID: "));
	}

	@Test
	public void uploadRefusedByTheServerGivesItsStatusAndHint() throws Exception {
		List<String> results = run("startTrace", ONE_REQUEST[0], ONE_REQUEST[1], upload(null));
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(
				" ERROR keep=false {\"statusCode\":404,\"statusMessage\":\"Missing or wrong registration ID\"}"));
	}

	@Test
	public void traceWithoutRequestsIsNotUploaded() throws Exception {
		List<String> results = run("startTrace", upload("app1"));
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(" ERROR keep=false {\"statusMessage\":\"Can’t upload BTX: missing requests.\"}"));
	}

	@Test
	public void traceLevelNoneSetsTheNoneFlags() throws Exception {
		run("setTraceLevel [\"NONE\"]", "startTrace", ONE_REQUEST[0], ONE_REQUEST[1], upload("app1"));
		assertTrue(uploaded(1).contains("traceFlags=\"80000000\""));
	}

	@Test
	public void failedPersistDoesNotBlockLaterUploads() throws Exception {
		run("startTrace", ONE_REQUEST[0], ONE_REQUEST[1]);
		// a folder where BTX.xml is to be written makes the persist fail
		File btxFile = new File(app.activity.getFilesDir(), "BTX.xml");
		// mkdirs returns true only if it made the directory, so the path was free before.
		assertTrue(btxFile.mkdirs());
		List<String> results = run(upload("app1"));
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(" ERROR keep=false \"Failed to persist BTX\""));
		assertTrue(btxFile.delete());
		// Once the directory is removed, the same trace uploads without a new startTrace, so the
		// failed write left the trace in place.
		results = run(upload("app1"));
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(" OK keep=false \"OK\""));
	}
}
