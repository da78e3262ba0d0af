// Stand-in for the host platform's cluster information, set from the node settings file
// (cluster.enabled, cluster.nodes, http.port). This node is the address InetAddress.getLocalHost() reports.
package com.pb.spectrum.platform.server.common.cluster;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Which nodes make up the cluster and how their http services are reached.
 */
public class ClusterInfo {

	private boolean clusterEnabled;
	private final List<String> nodes = new ArrayList<>();
	private int httpPort;
	private final HttpInfo httpInfo = new HttpInfo();

	public boolean isClusterEnabled() {
		return clusterEnabled;
	}

	public void setClusterEnabled(boolean clusterEnabled) {
		this.clusterEnabled = clusterEnabled;
	}

	public List<String> getNodes() {
		return nodes;
	}

	/**
	 * @param commaSeparatedNodes every node of the cluster, by the address it reports for itself
	 */
	public void setNodes(String commaSeparatedNodes) {
		for (String node : commaSeparatedNodes.split(",")) {
			nodes.add(node.trim());
		}
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public HttpInfo getHttpInfo() {
		return httpInfo;
	}

	public String getLocalNode() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return a node of the cluster other than this one, or null when there is none
	 */
	public String getNonLocalNodeOfTheCluster() {
		String localNode = getLocalNode();
		return nodes.stream().filter(node -> !node.equals(localNode)).findFirst().orElse(null);
	}

	/**
	 * Where the http services of a node are reached.
	 */
	public class HttpInfo {

		public String getBaseUrl(String node) {
			return "http://" + node + ":" + httpPort;
		}
	}
}
