/*
 * Boots an embedded OSGi framework with a hand-built p2 provisioning agent, so UpdateSiteUpdater
 * can be run from a plain main method or a test. start does the wiring and returns the agent. main
 * passes its arguments as site URIs, runs the updater once, then stops the agent and this
 * plug-in's bundle.
 */
package com.bratavan.updatesiteupdater;

import java.net.URI;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class KnimeHostExample {

	public static void main(String[] args) throws Exception {
		ProvisioningAgent agent = start(args);
		new UpdateSiteUpdater().run();
		agent.stop();
		// getDefault is non-null here only because start called Activator.start.
		Activator.getDefault().getBundle().stop();
	}

	static ProvisioningAgent start(String... sites) throws Exception {
		// ServiceLoader takes the first FrameworkFactory on the classpath, and next throws if
		// there is none; framework state is stored under target/osgi, relative to the working
		// directory.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/osgi"));
		framework.start();
		BundleContext context = framework.getBundleContext();
		new org.eclipse.equinox.internal.p2.repository.Activator().start(context);
		ProvisioningAgent agent = new ProvisioningAgent();
		agent.setBundleContext(context);
		// The event bus is registered before the two managers are built with the agent.
		agent.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
		agent.registerService(IMetadataRepositoryManager.SERVICE_NAME, new MetadataRepositoryManager(agent));
		agent.registerService(IArtifactRepositoryManager.SERVICE_NAME, new ArtifactRepositoryManager(agent));
		// Each site is added to both the metadata and the artifact manager; a malformed string
		// makes new URI throw URISyntaxException.
		for (String site : sites) {
			agent.getService(IMetadataRepositoryManager.class).addRepository(new URI(site));
			agent.getService(IArtifactRepositoryManager.class).addRepository(new URI(site));
		}
		context.registerService(IProvisioningAgent.class, agent, null);
		// Started last, after the agent is published as a service, which also sets the instance
		// getDefault returns.
		new Activator().start(context);
		return agent;
	}

}
