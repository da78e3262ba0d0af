// Stand-in for the host platform's distributed collections: an embedded Hazelcast member that joins the
// nodes of the settings over TCP/IP (multicast, auto-detection and phone-home off) and serves their maps.
package com.pb.spectrum.platform.server.common.collections.distributed;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;

/**
 * Creates the collections that all nodes of the cluster share.
 */
public class DistributedCollectionFactory {

	private ClusterInfo clusterInfo;
	private HazelcastInstance hazelcastInstance;

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public HazelcastInstance getHazelcastInstance() {
		return hazelcastInstance;
	}

	/**
	 * Starts this node's member on its own address; it joins the other nodes only when the cluster is enabled.
	 */
	public void start() {
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.shutdownhook.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface(clusterInfo.getLocalNode());
		JoinConfig join = config.getNetworkConfig().getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getAutoDetectionConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(clusterInfo.isClusterEnabled()).setMembers(clusterInfo.getNodes());
		hazelcastInstance = Hazelcast.newHazelcastInstance(config);
	}

	public void stop() {
		hazelcastInstance.shutdown();
	}

	public <K, V> DistributedMap<K, V> createMap(String name) {
		return new DistributedMap<>(hazelcastInstance.getMap(name));
	}
}
