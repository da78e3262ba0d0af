// Stand-in for the host platform's remoting: marks an interface whose calls reach the bean of that
// name on every node (see examplehost.RemoteManagerProxy).
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {

	String contextName();

	String beanName();

	NodeFilter nodeType();
}
