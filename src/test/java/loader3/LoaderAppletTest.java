/*
 * Drives LoaderApplet through init and start as a host page would, with a stub that answers
 * parameters from a map, against an in-process HTTP server on a free port that serves a manifest,
 * a zip of the files map, and an endpoint that records posted logs. Each test changes the params,
 * files, manifest or zipExtra fields before start(); the server reads them on its own threads, and
 * the test polls with waitFor until the module's log ends in "start " or a post arrives. A source
 * module compiled once before all tests gives real class bytes to serve and store.
 */
package loader3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs LoaderApplet as its host would, against a server on 127.0.0.1 that serves a module
 * compiled here.
 */
class LoaderAppletTest {
	/**
	 * Passed as the manifestcrc parameter, written into the generated manifest and into the stored
	 * crc file, so one value makes the page, the server and the stored copy agree.
	 */
	private static final String CRC = "1234";
	/**
	 * Records each lifecycle call in a string returned by toString, so tests can read the order of
	 * calls ("setLoader init start ") off applet.module.
	 */
	private static final String MODULE = "package testmodule;\n"
		+ "public class Module extends java.applet.Applet implements loader3.AdvfnModule {\n"
		+ "	String log = \"\";\n"
		+ "	loader3.LoaderStub loader;\n"
		+ "	public void setLoader(loader3.LoaderStub loader) { this.loader = loader; log += \"setLoader \"; }\n"
		+ "	public void init() { loader.setMax(4); loader.setBar(2); loader.info(\"module alive \" + loader.isAlive()); log += \"init \"; }\n"
		+ "	public void start() { log += \"start \"; }\n"
		+ "	public void stop() { log += \"stop \"; }\n"
		+ "	public String outsideCall(String call, String value) { return call + \":\" + value; }\n"
		+ "	public String toString() { return log; }\n"
		+ "}\n";
	private static byte[] moduleClass;

	@TempDir
	Path home;
	private HttpServer server;
	/**
	 * Handler threads add to these lists while the test thread reads them, so copy-on-write lists
	 * are used.
	 */
	private List<String> requests = new CopyOnWriteArrayList<String>();
	private List<String> posts = new CopyOnWriteArrayList<String>();
	/**
	 * Insertion order fixes the order of the files in the zip entry and in the manifest items, so
	 * sizes line up with the concatenated bytes.
	 */
	private Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * When null, serve builds the manifest from the files map; a test sets it to send a body that
	 * does not parse.
	 */
	private String manifest;
	/**
	 * Bytes added to (or, when negative, cut from) the zip body, so its length no longer matches
	 * the size the manifest gives.
	 */
	private int zipExtra;
	private LoaderApplet applet;

	@BeforeAll
	static void compileModule(@TempDir Path dir) throws IOException {
		Path source = dir.resolve("Module.java");
		Files.writeString(source, MODULE);
		// Compiles against target/classes so the source can name the loader3 types; a result of 0
		// means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", "target/classes", "-d", dir.toString(), source.toString()));
		moduleClass = Files.readAllBytes(dir.resolve("testmodule/Module.class"));
	}

	@BeforeEach
	void setUp() throws IOException {
		// Redirects the user home to the temp dir, which is why stored files are looked for under
		// home/advfn/store.
		System.setProperty("user.home", home.toString());
		// Port 0 lets the system pick a free port, read back below to build advfn_url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		params.put("root", "testmodule.Module");
		params.put("manifestcrc", CRC);
		params.put("storagepath", "store");
		params.put("advfn_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Served bytes are kept inverted, as the loader expects over the wire; the test that
		// stores the plain class compares against moduleClass.
		files.put("testmodule/Module.class", Loader.invert(moduleClass));
	}

	@AfterEach
	void tearDown() {
		if (applet != null)
			stop();
		server.stop(0);
	}

	/**
	 * Clearing the interrupt flag matters because waitFor's Thread.sleep would otherwise throw
	 * InterruptedException at once.
	 */
	private void stop() {
		applet.stop();
		// stop() interrupts the calling thread, as it did the host's.
		Thread.interrupted();
	}

	/**
	 * Every response is the manifest, the zip, or "OK" for a posted log; the zip is rebuilt per
	 * request so changes to files show up.
	 */
	private void serve(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("all"));
		String items = "";
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			zip.write(file.getValue());
			// Each item is " name size 0"; with the default map the manifest reads "1234 1 <zip
			// length> testmodule/Module.class <class length> 0".
			items += " " + file.getKey() + " " + file.getValue().length + " 0";
		}
		zip.close();
		byte[] body = zipped.toByteArray();
		// The form body is URL-decoded before it is recorded, so tests can search it for log text.
		if (uri.startsWith("/common/java/exception")) {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
			body = "OK".getBytes(UTF_8);
		}
		else if (uri.endsWith("&all=on"))
			body = java.util.Arrays.copyOf(body, body.length + zipExtra);
		else
			body = (manifest != null ? manifest : CRC + " " + files.size() + " " + body.length + items).getBytes(UTF_8);
		// The declared length follows body, so a zipExtra of 5 sends five zero bytes past the real
		// zip and -5 drops its last five bytes.
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Bounds are set before init so the progress screen and the module are laid out in an 800 by
	 * 400 area.
	 */
	private void start() {
		applet = new LoaderApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.setBounds(0, 0, 800, 400);
		applet.init();
		applet.start();
	}

	/**
	 * Polls every 20 ms and fails the test after about 10000 ms, roughly 500 checks.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/**
	 * String.valueOf copes with module still being null while loading.
	 */
	private void loaded() throws InterruptedException {
		waitFor(() -> String.valueOf(applet.module).endsWith("start "));
	}

	/**
	 * Waits for the first log posted to the exception endpoint, which is how a failed load shows
	 * up here.
	 */
	private void failed() throws InterruptedException {
		waitFor(() -> !posts.isEmpty());
	}

	private String log() {
		return applet.logBuffer.toString();
	}

	private Path stored(String name) {
		return home.resolve("advfn/store/" + name);
	}

	/**
	 * Writes the plain class and the matching crc under the storage path, so the loader finds an
	 * up-to-date copy.
	 */
	private void storeModule() throws IOException {
		Files.createDirectories(stored("testmodule"));
		Files.write(stored("testmodule/Module.class"), moduleClass);
		Files.writeString(stored("manifest-crc.txt"), CRC);
	}

	private long count(String part) {
		return requests.stream().filter(r -> r.contains(part)).count();
	}

	@Test
	void startShowsTheProgressScreen() throws Exception {
		params.remove("storagepath");
		params.put("advfn_url", "http://127.0.0.1:1/");
		start();
		assertTrue(System.getSecurityManager() instanceof LocalSecurityManager);
		// Four components are expected on the progress screen, with the first at the top and the
		// fourth placed in the middle.
		assertEquals(4, applet.getComponentCount());
		assertEquals(new Rectangle(100, 10, 600, 20), applet.getComponent(0).getBounds());
		assertEquals(new Rectangle(275, 75, 250, 35), applet.getComponent(3).getBounds());
		assertTrue(log().contains("storagePath: www.loader-host.example"));
		assertTrue(log().contains("java.version: "));
		// Nothing listens there: three tries fail, and the failed post is only logged.
		waitFor(() -> log().contains("Post failed"));
		assertTrue(log().contains("Loader terminated unexpectedly - 3 times"));
	}

	@Test
	void changedCrcDownloadsTheComponents() throws Exception {
		start();
		loaded();
		assertTrue(requests.get(0).startsWith("/p.php?pid=javaclient3&cb="));
		assertTrue(requests.get(1).endsWith("&all=on"));
		assertArrayEquals(moduleClass, Files.readAllBytes(stored("testmodule/Module.class")));
		assertEquals(CRC, Files.readString(stored("manifest-crc.txt")));
	}

	@Test
	void equalCrcUsesTheStoredFiles() throws Exception {
		storeModule();
		start();
		loaded();
		// With the stored crc equal to manifestcrc, not even the manifest is requested.
		assertEquals(List.of(), requests);
	}

	@Test
	void rootModuleRunsInTheApplet() throws Exception {
		start();
		loaded();
		Applet module = (Applet) applet.module;
		assertTrue(module.getClass().getClassLoader() instanceof SunLocalClassLoader);
		assertEquals("setLoader init start ", module.toString());
		assertEquals("store", module.getParameter("storagepath"));
		assertSame(applet, module.getParent());
		assertEquals(new Rectangle(0, 0, 800, 400), module.getBounds());
	}

	@Test
	void moduleUsesTheLoaderServices() throws Exception {
		start();
		loaded();
		assertTrue(log().contains("module alive true"));
	}

	@Test
	void clearAllDeletesEveryStoredFileFirst() throws Exception {
		storeModule();
		Files.createDirectories(stored("other"));
		Files.writeString(stored("other/junk.txt"), "junk");
		params.put("clearAll", "true");
		start();
		loaded();
		// Three stored files are expected: the module class, manifest-crc.txt and other/junk.txt.
		assertTrue(log().contains("Deleting files: 3"));
		assertFalse(Files.exists(stored("other/junk.txt")));
		assertEquals(1, count("&all=on"));
	}

	@Test
	void secondLoaderWaitsForTheLock() throws Exception {
		Path lock = home.resolve("advfn/LOCK");
		Files.createDirectories(lock.getParent());
		Files.writeString(lock, "LOCK");
		start();
		// The lock file stays fresh here, so the loader keeps waiting and sends no request until
		// it is deleted.
		waitFor(() -> log().contains("Waiting for another applet to load.. 1"));
		assertEquals(List.of(), requests);
		Files.delete(lock);
		loaded();
		waitFor(() -> !Files.exists(lock));
	}

	@Test
	void failedLoadIsTriedThreeTimesThenTheLogIsPosted() throws Exception {
		params.put("root", "testmodule.Missing");
		start();
		failed();
		assertTrue(posts.get(0).startsWith("log="));
		assertTrue(posts.get(0).contains("Loader terminated unexpectedly - 3 times"));
		assertTrue(posts.get(0).contains("Exception: java.lang.ClassNotFoundException: testmodule.Missing"));
		assertTrue(posts.get(0).contains("Caused by: java.io.FileNotFoundException"));
		// One zip download per try gives three; afterwards the downloaded class and the lock file
		// are expected to be gone.
		assertEquals(3, count("&all=on"));
		assertFalse(Files.exists(stored("testmodule/Module.class")));
		assertFalse(Files.exists(home.resolve("advfn/LOCK")));
	}

	@Test
	void reloadPostsTheLogClearsAndLoadsAgain() throws Exception {
		start();
		loaded();
		Object first = applet.module;
		// A null event stands for pressing the reload button.
		applet.actionPerformed(null);
		// A second press within a second is only logged.
		applet.actionPerformed(null);
		waitFor(() -> applet.module != first && String.valueOf(applet.module).endsWith("start "));
		assertTrue(log().contains("<<<<<< User pressed the reload button >>>>>>"));
		assertTrue(log().contains("User pressed the reload button too quickly."));
		// The log is posted on the reload and again once the module is loaded.
		waitFor(() -> posts.size() == 2);
		assertTrue(posts.get(0).contains("User pressed the reload button"));
		assertTrue(log().contains("Preparing workspace"));
		// One download at the first load and one after the reload.
		assertEquals(2, count("&all=on"));
	}

	@Test
	void pageCallsReachTheModule() throws Exception {
		start();
		loaded();
		assertEquals("call:value", applet.outsideCall("call", "value"));
	}

	@Test
	void stopHaltsTheRunnerAndStopsTheModule() throws Exception {
		start();
		loaded();
		Object module = applet.module;
		stop();
		assertEquals("setLoader init start stop ", module.toString());

		Path lock = home.resolve("advfn/LOCK");
		Files.writeString(lock, "LOCK");
		start();
		waitFor(() -> log().contains("Waiting for another applet"));
		stop();
		Files.delete(lock);
		// Gives the runner time to go on loading if it were still running after the lock is
		// removed; a null module shows it stopped.
		Thread.sleep(300);
		assertNull(applet.module);
	}

	@Test
	void unparsableManifestIsRefusedAndDumped() throws Exception {
		manifest = "abc 1 x";
		start();
		failed();
		assertTrue(log().contains("Parse problem on Remote manifest:"));
		assertTrue(log().contains("abc 1 x. | 61 62 63 20 31 20 78 0a"));
	}

	@Test
	void zipBodyOfAnotherSizeIsRefused() throws Exception {
		// Each pass clears posts so failed() waits for that pass's own post, and stops the applet
		// before the next start.
		for (int extra : new int[] { 5, -5 }) {
			zipExtra = extra;
			posts.clear();
			start();
			failed();
			assertTrue(log().contains("Bad zip file returned from site"));
			assertFalse(Files.exists(stored("manifest-crc.txt")));
			stop();
		}
	}

	@Test
	void filesAreInvertedUntilTheFirstClassFile() throws Exception {
		files.clear();
		files.put("a.txt", Loader.invert("first".getBytes(UTF_8)));
		files.put("testmodule/Module.class", moduleClass);
		files.put("b.txt", "after".getBytes(UTF_8));
		start();
		loaded();
		assertEquals("first", Files.readString(stored("a.txt")));
		assertArrayEquals(moduleClass, Files.readAllBytes(stored("testmodule/Module.class")));
		assertEquals("after", Files.readString(stored("b.txt")));
	}

	@Test
	void fileNameOrStoragePathOutsideTheClassPathIsRefused() throws Exception {
		// Relative to home/advfn/store this name resolves to home/escaped.txt, the path checked
		// below.
		files.put("../../escaped.txt", Loader.invert("x".getBytes(UTF_8)));
		start();
		failed();
		assertTrue(log().contains("File name outside of class path: "));
		assertFalse(Files.exists(home.resolve("escaped.txt")));
		stop();

		files.remove("../../escaped.txt");
		posts.clear();
		// From home/advfn this resolves to home/store, which must not be created.
		params.put("storagepath", "../store");
		start();
		failed();
		assertTrue(log().contains("Storage path outside of "));
		assertFalse(Files.exists(home.resolve("store")));
	}

	@Test
	void lockTakesOverAStaleFileAndKeepsItsOwnFresh() throws Exception {
		// A proxy parent that reports itself alive and returns null for every other call, so Lock
		// can run without an applet.
		LoaderStub parent = (LoaderStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LoaderStub.class },
			(proxy, method, args) -> method.getName().equals("isAlive") ? Boolean.TRUE : null);
		Path lock = home.resolve("LOCK");
		Files.writeString(lock, "LOCK");
		// The lock file is made six seconds old, and lock() is expected to take it over in under a
		// second.
		Files.setLastModifiedTime(lock, FileTime.fromMillis(System.currentTimeMillis() - 6000));
		Lock taken = new Lock(parent, home.toString());
		long before = System.currentTimeMillis();
		taken.lock();
		assertTrue(System.currentTimeMillis() - before < 1000);
		// Resetting the time to zero and waiting for it to become positive shows that the holder
		// keeps touching its lock file.
		Files.setLastModifiedTime(lock, FileTime.fromMillis(0));
		waitFor(() -> lock.toFile().lastModified() > 0);
		taken.unlock();
		waitFor(() -> !Files.exists(lock));
	}
}
