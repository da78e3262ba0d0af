/*
 * Runs one node per test from a Properties object, with a watched folder under a temporary root,
 * and checks what the node's beans do to that folder, to the master copy map and to the
 * announcement topic. The http server on PEER answers a download by decoding the Base64-URL path
 * segment, serving the bytes from peerFiles and logging the path in peerRequests, so a test can
 * see which files were fetched. A test calls start, drives scanner, listener or initializer
 * methods directly, and polls with await for results that arrive asynchronously.
 */
package com.pb.spectrum.platform.server.common.filesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.common.filesync.client.FileSynchronizationListener;
import com.pb.spectrum.platform.server.common.filesync.client.FileSynchronizationManager;
import com.pb.spectrum.platform.server.common.filesync.entities.FileUpdateMessage;
import com.pb.spectrum.platform.server.common.filesync.init.FileMapInitializerImpl;
import com.pb.spectrum.platform.server.common.filesync.watcher.FileWatcherImpl;
import com.sun.net.httpserver.HttpServer;

import examplehost.DirectoryScanner;
import examplehost.ExampleHost;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;

import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The jobs of a node, started as the example host starts it. The node's directory scanner is stopped, so each test
 * makes the scanner's calls itself. Another node is played by an http server on 127.0.0.2 that answers downloads.
 */
class FileSynchronizationNodeTest {

	/**
	 * The node's download endpoint and the peer server share this port on different addresses,
	 * because ClusterInfo builds every node's base URL from the one http.port.
	 */
	private static final int HTTP_PORT = 18085;
	private static final String PEER = "127.0.0.2";

	@TempDir
	Path root;
	private Path watched;
	private String localNode;
	private ConfigurableApplicationContext node;
	/** Each announcement that reached the nodes: method name, then arguments. */
	private final List<List<Object>> announced = new CopyOnWriteArrayList<>();
	/** What the other node serves, by absolute path. */
	private final Map<String, byte[]> peerFiles = new ConcurrentHashMap<>();
	private final List<String> peerRequests = new CopyOnWriteArrayList<>();
	private HttpServer peer;

	@BeforeEach
	void startPeer() throws Exception {
		watched = Files.createDirectory(root.resolve("watched"));
		// Taken from the same call that ClusterInfo.getLocalNode uses, so it matches the node
		// address carried in announcements.
		localNode = InetAddress.getLocalHost().getHostAddress();
		peer = HttpServer.create(new InetSocketAddress(PEER, HTTP_PORT), 0);
		peer.createContext("/managers/download/config/watchedfiles/", exchange -> {
			// Strips the context prefix; what is left decodes to the absolute path that peerFiles
			// is keyed by.
			String encoded = exchange.getRequestURI().getPath().replace("/managers/download/config/watchedfiles/", "");
			String path = new String(Base64.getUrlDecoder().decode(encoded));
			peerRequests.add(path);
			byte[] bytes = peerFiles.get(path);
			// An unknown path gets 404 with length -1, which sends no body.
			exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
			if (bytes != null) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		peer.start();
	}

	@AfterEach
	void stop() {
		// Null when the test failed before start.
		if (node != null) {
			ExampleHost.stop(node);
		}
		peer.stop(0);
	}

	/**
	 * cluster.nodes always lists this node and PEER; clusterEnabled only decides whether the
	 * Hazelcast member joins them over TCP/IP.
	 */
	private void start(boolean synchronizationEnabled, boolean clusterEnabled) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("filesync.folders", watched.toString());
		settings.setProperty("filesync.enabled", String.valueOf(synchronizationEnabled));
		settings.setProperty("cluster.enabled", String.valueOf(clusterEnabled));
		settings.setProperty("cluster.nodes", localNode + "," + PEER);
		settings.setProperty("http.port", String.valueOf(HTTP_PORT));
		node = ExampleHost.start(settings);
		// The scanner polls every two seconds; stopping it keeps its events from mixing with the
		// calls a test makes itself.
		node.getBean(DirectoryScanner.class).stop();
		// Subscribes after the node has started, so announcements published during initialize()
		// are not recorded; each message is the method name followed by its arguments.
		node.getBean(DistributedCollectionFactory.class).getHazelcastInstance().<Object[]>getTopic("fileSynchronizationListener")
				.addMessageListener(message -> announced.add(Arrays.asList(message.getMessageObject())));
	}

	/**
	 * Keys are absolute path strings, which is why tests compare them with Path.toString().
	 */
	private Set<String> masterCopy() {
		return node.getBean(DistributedCollectionFactory.class).getHazelcastInstance().<String, Object>getMap("filesystemsynchronization").keySet();
	}

	private static Path write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	/** A file that the routes take: older than their one-minute minimum age. */
	private static Path writeOld(Path file, String content) throws Exception {
		// Sets the modification time 120 000 ms back, twice the one-minute minimum.
		return Files.setLastModifiedTime(write(file, content), FileTime.fromMillis(System.currentTimeMillis() - 120_000));
	}

	/**
	 * Tries up to 200 times at 100 ms, about 20 seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean wasAnnounced(String method, Path file) {
		// Matches element by element: method, path string, then the announcing node.
		return announced.contains(List.of(method, file.toString(), localNode));
	}

	/**
	 * Percent-encoded, so a name with a space reaches the watcher as %20.
	 */
	private URL url(Path file) throws Exception {
		return file.toUri().toURL();
	}

	@Test
	void firstNodeRecordsEveryFileOfItsFolders() throws Exception {
		Path a = write(watched.resolve("a.txt"), "a");
		Path b = write(watched.resolve("sub/b.txt"), "b");
		// With the cluster off the node is alone, so its own files, sub folders included, make up
		// the master copy.
		start(true, false);
		assertEquals(Set.of(a.toString(), b.toString()), masterCopy());
	}

	@Test
	void laterNodeDeletesUnknownFilesThenDownloadsMissingAndDifferingOnes() throws Exception {
		Path a = write(watched.resolve("a.txt"), "a");
		Path b = write(watched.resolve("sub/b.txt"), "b");
		peerFiles.put(a.toString(), "a".getBytes());
		peerFiles.put(b.toString(), "b".getBytes());
		start(true, false);
		// After start the folder drifts from the master copy: one unknown file, one changed file,
		// one file missing with its folder.
		Path stray = write(watched.resolve("stray.txt"), "stray");
		Files.writeString(a, "changed here");
		Files.delete(b);
		Files.delete(b.getParent());
		FileMapInitializerImpl fileMapInitializer = node.getBean(FileMapInitializerImpl.class);

		// Expected to delete only the unrecorded file, without any download.
		fileMapInitializer.loadFolder();
		assertFalse(Files.exists(stray));
		assertTrue(peerRequests.isEmpty());

		// PEER is the only other node in cluster.nodes, so the changed and the missing file both
		// come from it.
		fileMapInitializer.initialize();
		assertEquals("a", Files.readString(a));
		assertEquals("b", Files.readString(b));
		assertEquals(Set.of(a.toString(), b.toString()), Set.copyOf(peerRequests));

		FileUpdateMessage download = new FileUpdateMessage();
		download.setFileAction(FileUpdateMessage.Action.ADD_LOCAL);
		download.setFolderPath(watched.toString());
		download.setFileName("a.txt");
		assertTrue(node.getBean(FileSynchronizationManager.class).executeUpdate(download), "a download that succeeds reports success");
	}

	@Test
	void routesRecordAndAnnounceNewFilesAndIgnoreKnownOnes() throws Exception {
		// Written before start, so the route sees a file already recorded and expects
		// ignoreAlreadyPresentFile rather than addFile.
		Path known = writeOld(watched.resolve("known.txt"), "known");
		start(true, true);
		Path added = writeOld(watched.resolve("sub/added.txt"), "added");
		// Both announcements come from the routes, which run only with the cluster enabled.
		await(() -> wasAnnounced("addFile", added) && wasAnnounced("ignoreAlreadyPresentFile", known));
		assertTrue(masterCopy().contains(added.toString()));
		assertFalse(wasAnnounced("addFile", known));
	}

	@Test
	void listenerDownloadsFilesOfOtherNodesAndDeletesFiles() throws Exception {
		start(true, false);
		FileSynchronizationListener listener = node.getBean("fileSynchronizationListener", FileSynchronizationListener.class);
		Path fromPeer = watched.resolve("sub/peer.txt");
		peerFiles.put(fromPeer.toString(), "from peer".getBytes());
		// A file announced by another node is downloaded from that node into the same absolute
		// path, creating sub.
		listener.addFile(fromPeer.toString(), PEER);
		assertEquals("from peer", Files.readString(fromPeer));

		Path fromHere = watched.resolve("here.txt");
		// An announcement from this node must be neither downloaded nor created.
		listener.addFile(fromHere.toString(), localNode);
		assertFalse(Files.exists(fromHere));
		assertEquals(List.of(fromPeer.toString()), peerRequests);

		// A delete announced by another node removes the local copy.
		listener.deleteFile(fromPeer.toString(), PEER);
		assertFalse(Files.exists(fromPeer));
	}

	@Test
	void scannerEventsRecordAnnounceAndDelete() throws Exception {
		start(true, false);
		FileWatcherImpl fileWatcher = node.getBean(FileWatcherImpl.class);
		Path added = write(watched.resolve("added file.txt"), "added");
		fileWatcher.fileAdded(url(added));
		// An update with unchanged content must not announce again.
		fileWatcher.fileUpdated(url(added));
		assertTrue(masterCopy().contains(added.toString()));

		Files.delete(added);
		fileWatcher.fileRemoved(url(added));
		assertFalse(masterCopy().contains(added.toString()));

		Path untracked = write(watched.resolve("untracked.txt"), "untracked");
		// A file missing from the master copy is deleted from disk but never announced.
		fileWatcher.fileRemoved(url(untracked));
		assertFalse(Files.exists(untracked));

		await(() -> wasAnnounced("deleteFile", added));
		// The whole list must be exactly these two entries in this order.
		assertEquals(List.of(List.of("addFile", added.toString(), localNode), List.of("deleteFile", added.toString(), localNode)),
				announced, "an unchanged file is announced once, an untracked one never");
	}

	@Test
	void addedFolderIsCreatedListedAndWatched() throws Exception {
		start(true, true);
		Path extra = root.resolve("new/extra");
		node.getBean(FileMapInitializerImpl.class).addFoldersToBeWatched(extra.toFile());
		assertTrue(Files.isDirectory(extra));
		// The new folder is appended after the folder from the settings.
		assertEquals(List.of(watched.toString(), extra.toString()), node.getBean(FileMapInitializerImpl.class).getConfiguredFolders());

		// Only a route can pick this up, since the scanner is stopped.
		Path added = writeOld(extra.resolve("added.txt"), "added");
		await(() -> wasAnnounced("addFile", added));
		assertTrue(masterCopy().contains(added.toString()));
	}

	@Test
	void removedFolderIsNoLongerWatched() throws Exception {
		start(true, true);
		CamelContext camel = node.getBean(CamelContext.class);
		// Routes are identified by "RouteId:" followed by the folder path.
		assertEquals(ServiceStatus.Started, camel.getRouteStatus("RouteId:" + watched));
		node.getBean(FileMapInitializerImpl.class).removeFolderFromBeingWatched(watched.toFile());
		assertEquals(ServiceStatus.Stopped, camel.getRouteStatus("RouteId:" + watched));
		assertFalse(node.getBean(FileMapInitializerImpl.class).getConfiguredFolders().contains(watched.toString()));

		Path added = writeOld(watched.resolve("added.txt"), "added");
		// Waits longer than a route poll would need; nothing else can record the file while the
		// scanner is stopped.
		Thread.sleep(3000);
		assertFalse(masterCopy().contains(added.toString()));
		assertTrue(announced.isEmpty());
	}

	@Test
	void jmxListsTheWatchedFolders() throws Exception {
		start(true, false);
		Object folders = ManagementFactory.getPlatformMBeanServer().getAttribute(
				new ObjectName("com.pb.spectrum.platform.common:manager=FileSynchManager"), "ConfiguredFolders");
		assertEquals(List.of(watched.toString()), folders);
	}

	@Test
	void disabledSynchronizationTouchesNothingAndDisabledClusterHasNoRoutes() throws Exception {
		Path a = writeOld(watched.resolve("a.txt"), "a");
		start(false, true);
		node.getBean(FileWatcherImpl.class).fileRemoved(url(a));
		node.getBean(FileMapInitializerImpl.class).addFoldersToBeWatched(root.resolve("extra").toFile());
		// Gives any asynchronous work two seconds to show before checking that nothing happened.
		Thread.sleep(2000);
		assertTrue(masterCopy().isEmpty());
		assertTrue(Files.exists(a));
		assertFalse(Files.exists(root.resolve("extra")));
		assertTrue(announced.isEmpty());
		// The node is stopped here so start can build a new one on the same port; the second node
		// is stopped by stop().
		ExampleHost.stop(node);

		start(true, false);
		assertTrue(node.getBean(CamelContext.class).getRoutes().isEmpty());
		assertNull(node.getBean(CamelContext.class).getRoute("RouteId:" + watched));
	}
}
