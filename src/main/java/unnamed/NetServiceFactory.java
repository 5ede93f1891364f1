package unnamed;

import com.obnonor.client.netservice.RequestService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class NetServiceFactory {
	static Class callerClass;

	private NetServiceFactory() {
	}

	/**
	 * @return true if the NetService-impl is protocol-based.
	 *         determine this decision with the NetService properties-file
	 */

	public static boolean isProtocolBased() {
		ClassLoader cl = (callerClass == null ? (callerClass =
				loadClassOrFail("unnamed.NetServiceFactory")) : callerClass).getClassLoader();
		InputStream is = null;
		if (cl == null) {
			is = ClassLoader.getSystemResourceAsStream("com/obnonor/client/netservice/impl/NetService.properties");
		} else {
			is = cl.getResourceAsStream("com/obnonor/client/netservice/impl/NetService.properties");
		}
		Properties props = new Properties();
		try {
			props.load(is);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		String isProtocolBased = props.getProperty("isProtocolBasedNetService");
		if ("true".equals(isProtocolBased)) {
			return true;
		}
		return false;
	}


	/**
	 * creates a new NetService for the given HostContext.
	 *
	 * @param context the HostContext of wanted NetService
	 * @return the new NetService, or null if the NetService is not protocol-based
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static ServiceHub createNetService(
			HostContext context)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		if (!isProtocolBased()) {
			return null;
		}
		Class c = Class.forName("com.obnonor.client.netservice.impl.NetServiceImpl");
		Class[] parameterTypes = new Class[]{context.getClass()};
		Object[] parameterObjects = new Object[]{context};
		Constructor constructor = c.getConstructor(parameterTypes);
		ServiceHub service = (ServiceHub) constructor.newInstance(parameterObjects);
		return service;
	}

	/**
	 * creates a new RequestService for the given HostContext.
	 *
	 * @param context the HostContext of wanted RequestService
	 * @return the new RequestService
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static RequestService createRequestService(
			HostContext context)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		Class c = Class.forName("com.obnonor.client.netservice.impl.RequestServiceImpl");
		Class[] parameterTypes = new Class[]{context.getClass()};
		Object[] parameterObjects = new Object[]{context};
		Constructor constructor = c.getConstructor(parameterTypes);
		RequestService service = (RequestService) constructor.newInstance(parameterObjects);
		return service;
	}


	static Class loadClassOrFail(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
