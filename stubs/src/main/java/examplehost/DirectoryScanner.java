// Stand-in for the host platform's directory scanner: polls the configured folders with commons-io and tells
// the handler (FileWatcherImpl) of each file added, changed or removed, by its file URL.
package examplehost;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Registrar;
import com.g1.dcg.server.scanner.ScanDirectoryHandler;
import com.pb.spectrum.platform.server.common.filesync.init.FileMapInitializer;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the folders that are configured at each poll, so a folder added or removed at run time is followed.
 * It registers itself as the handler's deployer.
 */
public class DirectoryScanner extends FileAlterationListenerAdaptor implements Deployer {

	private static final Logger logger = LoggerFactory.getLogger(DirectoryScanner.class);
	private static final long POLL_MILLIS = 2000;
	/** Skips the marker files that the Camel routes write beside the files they read. */
	private static final FileFilter NOT_CAMEL_LOCK = file -> !file.getName().endsWith(".camelLock");

	private ScanDirectoryHandler handler;
	private FileMapInitializer fileMapInitializer;
	private final Map<String, FileAlterationObserver> observers = new HashMap<>();
	private ScheduledExecutorService executor;

	public void setHandler(ScanDirectoryHandler handler) {
		this.handler = handler;
	}

	public void setFileMapInitializer(FileMapInitializer fileMapInitializer) {
		this.fileMapInitializer = fileMapInitializer;
	}

	@SuppressWarnings("unchecked")
	public void start() throws DeploymentException {
		((Registrar<Deployer>) handler).register(this);
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleWithFixedDelay(this::scan, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	public void stop() throws DeploymentException {
		executor.shutdownNow();
		((Registrar<Deployer>) handler).unregister(this);
	}

	private void scan() {
		try {
			List<String> folders = fileMapInitializer.getConfiguredFolders();
			observers.keySet().retainAll(folders);
			for (String folder : folders) {
				if (!observers.containsKey(folder)) {
					FileAlterationObserver observer = new FileAlterationObserver(folder, NOT_CAMEL_LOCK);
					observer.addListener(this);
					observer.initialize();
					observers.put(folder, observer);
				}
				observers.get(folder).checkAndNotify();
			}
		} catch (Exception e) {
			logger.error("directory scan failed", e);
		}
	}

	@Override
	public void onFileCreate(File file) {
		handler.fileAdded(url(file));
	}

	@Override
	public void onFileChange(File file) {
		handler.fileUpdated(url(file));
	}

	@Override
	public void onFileDelete(File file) {
		handler.fileRemoved(url(file));
	}

	/**
	 * The file's standard URL, percent-encoded (a space is %20).
	 */
	private static URL url(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
