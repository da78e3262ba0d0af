// Stand-in for the host platform's deployer type, which a directory scanner registers with its handler.
package com.g1.dcg.server.deploy;

public interface Deployer {
}
