// Stand-in for the host platform's lifecycle callback: the example host calls initialize() on each
// Lifecycle bean after start and deinitialize() at stop.
package com.pb.spectrum.api.lifecycle;

/**
 * A bean that the host calls after server start and at stop.
 */
public interface Lifecycle {

	public void initialize();

	public void deinitialize() throws Exception;
}
