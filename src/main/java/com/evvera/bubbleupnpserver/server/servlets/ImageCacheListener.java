/*
 * Servlet context listener that registers ImageIO plugins on start. On shutdown it removes from
 * the default IIORegistry every provider whose class was loaded by the thread's context class
 * loader, logging each one.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class ImageCacheListener implements ServletContextListener {

	/**
	 * Initializes ImageIO when the application starts.
	 */
	public void contextInitialized(ServletContextEvent event) {
		// check if there are plugins installed locally and install them
		ImageIO.scanForPlugins();
	}

	/**
	 * Uninstalls locally installed services.
	 */
	public void contextDestroyed(ServletContextEvent event) {
		IIORegistry registry = IIORegistry.getDefaultInstance();

		ClassLoaderFilter filter = new ClassLoaderFilter(Thread.currentThread().getContextClassLoader());

		Iterator<Class<?>> categories = registry.getCategories();
		while (categories.hasNext()) {
			// Providers for one category are collected into a list first and deregistered after
			// iteration, so the registry is not changed while its iterator is in use.
			Iterator<?> providers = registry.getServiceProviders(categories.next(), filter, false);
			List<Object> deregister = new ArrayList<Object>();
			while (providers.hasNext()) {
				deregister.add(providers.next());
			}
			for (Object provider : deregister) {
				registry.deregisterServiceProvider(provider);
				event.getServletContext().log(String.format("Unregistered locally installed provider class: %s", provider.getClass()));
			}
		}
	}

	/**
	 * Only allows providers that are loaded from the specified class loader.
	 */
	static class ClassLoaderFilter implements ServiceRegistry.Filter {

		private final ClassLoader classLoader;

		public ClassLoaderFilter(ClassLoader classLoader) {
			this.classLoader = classLoader;
		}

		@Override
		public boolean filter(Object provider) {
			// Identity comparison: providers loaded by any other loader, including a parent
			// loader, are kept.
			return provider.getClass().getClassLoader() == classLoader;
		}
	}
}
