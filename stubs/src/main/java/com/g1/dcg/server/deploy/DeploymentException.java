// Stand-in for the host platform's deployment failure.
package com.g1.dcg.server.deploy;

public class DeploymentException extends Exception {
}
