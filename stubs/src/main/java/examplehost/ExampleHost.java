// The example host: stands in for the host platform's server. It reads a node settings file, starts the host's
// stand-ins with the module's Spring context (host-context.xml), calls initialize() on each Lifecycle bean, and
// runs until stopped; at stop it calls deinitialize() and closes the context.
package examplehost;

import com.pb.spectrum.api.lifecycle.Lifecycle;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Starts one node: {@code ExampleHost <settings file>}.
 */
public class ExampleHost {

	private static final Logger logger = LoggerFactory.getLogger(ExampleHost.class);

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			settings.load(reader);
		}
		ConfigurableApplicationContext context = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(context)));
		Thread.currentThread().join();
	}

	/**
	 * Starts a node with these settings, then calls initialize() on each Lifecycle bean.
	 */
	public static ConfigurableApplicationContext start(Properties settings) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("node", settings));
		context.load("classpath:host-context.xml");
		context.refresh();
		for (Lifecycle bean : context.getBeansOfType(Lifecycle.class).values()) {
			try {
				bean.initialize();
			} catch (RuntimeException e) {
				logger.error("initialize failed on " + bean, e);
			}
		}
		logger.info("node started");
		return context;
	}

	/**
	 * Calls deinitialize() on each Lifecycle bean, then closes the context.
	 */
	public static void stop(ConfigurableApplicationContext context) {
		for (Lifecycle bean : context.getBeansOfType(Lifecycle.class).values()) {
			try {
				bean.deinitialize();
			} catch (Exception e) {
				logger.error("deinitialize failed on " + bean, e);
			}
		}
		context.close();
		logger.info("node stopped");
	}
}
