/*
 * Loads a class from the URL in a descriptor and calls one of its public methods by reflection.
 * callService gets the method from getServiceMethod, which first has getServiceClass load the
 * class into the static class cache. callService then reads the class back from that cache,
 * creates a new instance and invokes the method with the caller's arguments. Both caches are
 * static, so all handler instances share them.
 */
package beldetia.marvin.services.localservice;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServiceHandler extends ServiceHandler<LocalServiceDescriptor> {

	/**
	 * Keyed by class name alone, so once a name is loaded, any later descriptor with that name
	 * gets the same class, whatever its URL.
	 */
	private static final Map<String, Class<?>> classCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());
	private static final Map<String, Method> methodCache = Collections.synchronizedMap(new HashMap<String, Method>());

	// ---------------- ServiceHandler methods ----------------------------
	@SuppressWarnings("unchecked")
	@Override
	public <T> T callService(LocalServiceDescriptor descriptor, Object... arguments) throws ServiceException {
		Object retVal = null;
		try {
			Method method = getServiceMethod(descriptor);
			if (method != null) {
				Class<?> serviceClass = classCache.get(descriptor.getClassName());
				// Creates a new instance on each call. Any failure, including an exception thrown
				// by the service method itself, is wrapped in ServiceException below.
				retVal = method.invoke(serviceClass.newInstance(), arguments);
			}
			return (T)retVal;
		} catch (Throwable cause) {
			throw new ServiceException(cause);
		}
	}

	// ---------------- Class and Method handling ----------------------------

	protected Class<?> getServiceClass(LocalServiceDescriptor descriptor) throws ServiceException {
		if (classCache.containsKey(descriptor.getClassName())) {
			return classCache.get(descriptor.getClassName());
		}

		Class<?> serviceClass = null;
		ClassLoader loader = getClass().getClassLoader();
		URL url = null;
		try {
			// The URL string is first tried as a readable local file, and a path to an existing
			// jar becomes a file: URL. Anything else must parse as a URL, or the
			// MalformedURLException is wrapped.
			File file = new File(String.valueOf(descriptor.getURL()));
			if (file != null && file.canRead() && file.isFile())
				url = file.toURI().toURL();
			else
				url = new URL(descriptor.getURL());

			loader = new URLClassLoader(new URL[] { url }, getClass().getClassLoader());
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}

		try {
			// false means static initialisation is not run here.
			serviceClass = Class.forName(descriptor.getClassName(), false, loader);
		} catch (ClassNotFoundException e) {
			throw new ServiceException(e);
		}
		// If another thread cached this name meanwhile, that class is returned, so callers share
		// one Class object.
		Class<?> cachedClass = classCache.putIfAbsent(descriptor.getClassName(), serviceClass);
		return cachedClass != null ? cachedClass : serviceClass;
	}

	protected Method getServiceMethod(LocalServiceDescriptor descriptor) throws ServiceException {
		Class<?> serviceClass = getServiceClass(descriptor);
		Method method = null;
		if (descriptor.getMethodName() != null) {
			// The key joins class, method and argument type names with no separator: a.B, run and
			// java.lang.String give a.Brunjava.lang.String.
			StringBuilder builder = new StringBuilder(serviceClass.getName());
			builder.append(descriptor.getMethodName());
			for (int i = 0; i < descriptor.getArgumentCount(); i++) {
				builder.append(descriptor.getArgument(i).getType().getName());
			}
			String key = builder.toString();
			if (methodCache.containsKey(key)) {
				return methodCache.get(key);
			} else {
				try {
					List<ServiceArgument<?>> arguments = descriptor.getArguments();
					Class<?>[] types = new Class[arguments.size()];
					for (int i = 0; i < arguments.size(); i++) {
						types[i] = arguments.get(i).getType();
					}

					// getMethod finds only public methods, inherited ones included, whose
					// parameter types match exactly.
					method = serviceClass.getMethod(descriptor.getMethodName(), types);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
				methodCache.put(key, method);
			}
		} else {
			throw new ServiceException("No method name specified");
		}

		return method;
	}
}
