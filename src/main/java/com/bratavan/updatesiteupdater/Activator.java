/*
 * Keeps the plug-in instance in a static field once start runs; getDefault returns null before
 * that.
 */
package com.bratavan.updatesiteupdater;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

}
