// Stand-in for the host platform's download service: GET /managers/download/config/watchedfiles/<Base64-URL of
// an absolute path> on this node's address and http.port answers the bytes of that file, when the master copy
// records it (JDK HttpServer).
package examplehost;

import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.filesync.init.FileMapInitializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Serves the watched files of this node to the other nodes.
 */
public class DownloadEndpoint implements HttpHandler {

	private static final String PATH = "/managers/download/config/watchedfiles/";

	private ClusterInfo clusterInfo;
	private FileMapInitializer fileMapInitializer;
	private HttpServer server;

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public void setFileMapInitializer(FileMapInitializer fileMapInitializer) {
		this.fileMapInitializer = fileMapInitializer;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(clusterInfo.getLocalNode(), clusterInfo.getHttpPort()), 0);
		server.createContext(PATH, this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String encodedPath = exchange.getRequestURI().getPath().substring(PATH.length());
		File file = new File(new String(Base64.getUrlDecoder().decode(encodedPath)));
		if (file.isFile() && fileMapInitializer.isFileAlreadyPresentInTheMasterCopy(file.getAbsolutePath())) {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file.toPath(), body);
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
