// Stand-in for the host platform's distributed map: hands on to a Hazelcast IMap.
package com.pb.spectrum.platform.server.common.collections.distributed;

import com.hazelcast.map.IMap;

import java.util.Map;
import java.util.Set;

/**
 * A map shared by every node of the cluster.
 */
public class DistributedMap<K, V> {

	private final IMap<K, V> map;

	public DistributedMap(IMap<K, V> map) {
		this.map = map;
	}

	public V get(K key) {
		return map.get(key);
	}

	public void putAndUnlock(K key, V value) {
		map.set(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
