// Stand-in for the host platform's registrar: something that others register with.
package com.g1.dcg.server.deploy;

public interface Registrar<T> {

	public void register(T item) throws DeploymentException;

	public void unregister(T item) throws DeploymentException;
}
