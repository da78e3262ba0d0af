// Stand-in for the host platform's directory scanner callback (driven by examplehost.DirectoryScanner).
package com.g1.dcg.server.scanner;

import java.net.URL;

/**
 * Told of each file that a scanned directory gains, changes or loses.
 */
public interface ScanDirectoryHandler {

	public void fileAdded(URL url);

	public void fileUpdated(URL url);

	public void fileRemoved(URL url);
}
