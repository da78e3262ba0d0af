// Stand-in for the host platform's remoting: a proxy of a @RemoteManager interface. Each call is published
// on a Hazelcast topic and run, on every node (this one included), on the bean named in the annotation.
package examplehost;

import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Makes the proxy bean of a remote manager interface, and runs on this node the calls that any node makes on it.
 * A message is the method name followed by the arguments.
 */
public class RemoteManagerProxy implements FactoryBean<Object>, InvocationHandler, MessageListener<Object[]>,
		BeanFactoryAware, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(RemoteManagerProxy.class);

	private Class<?> serviceInterface;
	private DistributedCollectionFactory distributedCollectionFactory;
	private BeanFactory beanFactory;
	private ITopic<Object[]> topic;

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setDistributedCollectionFactory(DistributedCollectionFactory distributedCollectionFactory) {
		this.distributedCollectionFactory = distributedCollectionFactory;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	@Override
	public void afterPropertiesSet() {
		topic = distributedCollectionFactory.getHazelcastInstance().getTopic(beanName());
		topic.addMessageListener(this);
	}

	private String beanName() {
		return serviceInterface.getAnnotation(RemoteManager.class).beanName();
	}

	@Override
	public Object getObject() {
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, this);
	}

	@Override
	public Class<?> getObjectType() {
		return serviceInterface;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		Object[] call = new Object[args.length + 1];
		call[0] = method.getName();
		System.arraycopy(args, 0, call, 1, args.length);
		topic.publish(call);
		return null;
	}

	@Override
	public void onMessage(Message<Object[]> message) {
		Object[] call = message.getMessageObject();
		Object[] args = Arrays.copyOfRange(call, 1, call.length);
		for (Method method : serviceInterface.getMethods()) {
			if (method.getName().equals(call[0]) && method.getParameterCount() == args.length) {
				try {
					method.invoke(beanFactory.getBean(beanName()), args);
				} catch (Exception e) {
					logger.error("remote call " + beanName() + "." + call[0] + Arrays.toString(args) + " failed", e);
				}
			}
		}
	}
}
