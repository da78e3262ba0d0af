/*
 * Builds Camel file-polling routes that watch folders and send every stable file through
 * CustomCamelFileProcessor. A choice step then calls fileSynchronizationListenerProxy.addFile or
 * ignoreAlreadyPresentFile, based on the copy header. init creates one route per configured
 * folder, but only when clustering is enabled. addNewRoute and deleteRoute register and stop
 * single routes at runtime. All three derive the same route id from the normalized folder path, so
 * a stop reaches the route that an add created.
 */
package com.pb.spectrum.platform.server.common.filesync.camel;

import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.filesync.exceptions.FileSynchronizationException;

import java.io.File;
import java.nio.file.Paths;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelException;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Class which create the camel routes  programmatically for endpoints 
 * passed to it. It creates to camel routes for the each folder
 * 
 *
 */
public class FileSynchronizationRoutesBuilder {

	private static final Logger logger = LoggerFactory.getLogger(FileSynchronizationRoutesBuilder.class);
	/**
	 * All routes are added to this context; it is injected and must be set before init or
	 * addNewRoute.
	 */
	private CamelContext fileWatcherCamelContext;
	private CustomCamelFileProcessor customCamelFileProcessor;
	/**
	 * Comma-separated folder list that init reads.
	 */
	private String configuredFolders;
	private ClusterInfo clusterInfo;

	public CamelContext getFileWatcherCamelContext() {
		return fileWatcherCamelContext;
	}

	public void setFileWatcherCamelContext(CamelContext fileWatcherCamelContext) {
		this.fileWatcherCamelContext = fileWatcherCamelContext;
	}

	public CustomCamelFileProcessor getCustomCamelFileProcessor() {
		return customCamelFileProcessor;
	}

	public void setCustomCamelFileProcessor(CustomCamelFileProcessor customCamelFileProcessor) {
		this.customCamelFileProcessor = customCamelFileProcessor;
	}

	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public String getConfiguredFolders() {
		return configuredFolders;
	}

	public void setConfiguredFolders(String configuredFolders) {
		this.configuredFolders = configuredFolders;
	}

	/**
	 * method to create and start a route for a folder which is passed as a configuration 
	 * parameter.
	 * 
	 */
	public void init() throws BeansException {
		// When clustering is off, no routes are created, so a single node does no file
		// synchronization.
		if (!clusterInfo.isClusterEnabled()) {
			logger.debug("clustering disabled. Not starting file synch server");
			return;
		}
		try {
			// Each comma-separated entry becomes one route. Entries are used as given, with no
			// trimming, so "a, b" watches "a" and " b".
			for (String folder : configuredFolders.split(",")) {    
				fileWatcherCamelContext.addRoutes(createRoute(folder));
			}
		} catch (Exception e) {
			// Any failure while adding routes is rethrown as a Spring bean creation error, so the
			// bean that calls init fails to start.
			throw new BeanCreationException("Error post processing bean ", e);
		}

	}

	/**
	 * Accepts a folder and creates a camel route to watch the folder documents
	 * 
	 * @param folderPath
	 * @throws FileSynchronizationException
	 */
	public void addNewRoute(String folderPath) throws FileSynchronizationException{
		try {

			logger.info("Adding a new route for a folder : " + folderPath);
			// The id is "RouteId:" plus the normalized path, for example "/data/x/../y" gives
			// "RouteId:/data/y". This is the same id that createRoute and deleteRoute compute.
			fileWatcherCamelContext.addRoutes(addNewRouteAndStart(folderPath, "RouteId:" + Paths.get(folderPath).normalize()));

		} catch (Exception e) {
			logger.warn(" could not register folder for synchronization:" + folderPath);
			throw new FileSynchronizationException("Could not register new Folder", e);
		}
	}

	/**
	 * Accepts a folder and removes a camel route to watch the folder documents
	 * 
	 * @param folderPath
	 * @throws FileSynchronizationException
	 */
	public void deleteRoute(String folderPath) throws FileSynchronizationException {

		try {
			logger.info("deleting existing route for a folder : " + folderPath);
			// The route is looked up by the same normalized id as when it was added; a path that
			// normalizes differently does not match it.
			fileWatcherCamelContext.stopRoute("RouteId:" + Paths.get(folderPath).normalize());
		} catch(Exception e) {
			logger.warn("could not unregister folder for synchronization: " + folderPath);
			throw new FileSynchronizationException("Could not unregister folder from watching for synchronization", e);
		}
	}
	/**
	 * Create the route builder
	 * @param folderName
	 * @return
	 */
	protected RouteBuilder createRoute(final String folderName) {
		return new RouteBuilder() {
			@Override
			public void configure() throws Exception {

				// noop leaves files in place, and recursive also watches subfolders.
				// readLock=changed waits until a file has stopped changing and is at least one
				// minute old, giving up after 65 seconds. The idempotent key joins the name and
				// the modification time, so an unchanged file is processed once, while a rewritten
				// file gets a new key.
				String filters =
						"?noop=true"
								+ "&recursive=true"			
								+ "&readLock=changed&readLockTimeout=65000&readLockMinAge=1m"
								+ "&idempotent=true"   
								+ "&idempotentKey=$simple{file:name}-$simple{file:modified}";


				File folder = new File(folderName);
				logger.info("creating camel route at path : " + folder.getAbsolutePath());

				// The processor must run before choice because the branches test the copy header
				// it sets. A missing or other value goes to otherwise and raises a CamelException.
				from("file:"+folder.getAbsolutePath()+filters)
				.routeId("RouteId:" + Paths.get(folderName).normalize())
				.process(customCamelFileProcessor)
				.choice()
				.when(simple("${in.header.copy}== 'yes'"))
				.to("bean:fileSynchronizationListenerProxy?method=addFile($simple{in.header.filepath},$simple{in.header.nodename})")
				.when(simple("${in.header.copy}== 'no'"))
				.to("bean:fileSynchronizationListenerProxy?method=ignoreAlreadyPresentFile($simple{in.header.filepath},$simple{in.header.nodename})")
				.otherwise()
				.throwException(new CamelException("unable to find route"));
			}
		};
	}
	
	/**
	 * Creates an start route in camel context
	 * 
	 * @param folderName
	 * @param routeId
	 * @return
	 */
	protected RouteBuilder addNewRouteAndStart(final String folderName, final String routeId){
		return new RouteBuilder() {
			@Override
			public void configure() throws Exception {
	
				// Same options as createRoute, plus autoCreate, so a folder that does not exist
				// yet is created rather than failing the route.
				String filters =
						"?noop=true"
								+ "&autoCreate=true"
								+ "&recursive=true"
								+ "&readLock=changed&readLockTimeout=65000&readLockMinAge=1m"
								+ "&idempotent=true"
								+ "&idempotentKey=$simple{file:name}-$simple{file:modified}";
	
	
				File folder = new File(folderName);
	
				logger.info("creating camel route at path : " + folder.getAbsolutePath());
	
				// The route id comes from the caller, so addNewRoute and deleteRoute control the
				// naming.
				from("file:"+folder.getAbsolutePath()+filters)
				.routeId(routeId)
				.process(customCamelFileProcessor)
				.choice()
				.when(simple("${in.header.copy}== 'yes'"))
				.to("bean:fileSynchronizationListenerProxy?method=addFile($simple{in.header.filepath},$simple{in.header.nodename})")
				.when(simple("${in.header.copy}== 'no'"))
				.to("bean:fileSynchronizationListenerProxy?method=ignoreAlreadyPresentFile($simple{in.header.filepath},$simple{in.header.nodename})")
				.otherwise()
				.throwException(new CamelException("unable to find route"));
			}
		};
	}
}
