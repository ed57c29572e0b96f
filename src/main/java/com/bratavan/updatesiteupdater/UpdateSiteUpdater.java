/*
 * At early startup, finds the known p2 update sites whose URI contains one of the listed hosts.
 * For each, it rewrites a trailing "/major.minor" path segment to match the running version. run
 * builds the version string and gets the metadata and artifact repository managers through the
 * OSGi provisioning agent. It hands each manager to updateRepository, which moves every outdated
 * site to its rewritten URI and keeps the old site's properties and enabled state.
 */
package com.bratavan.updatesiteupdater;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.util.IEarlyStartup;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UpdateSiteUpdater implements IEarlyStartup {

	/**
	 * Matching is by substring against the whole URI string, so the host may appear anywhere in
	 * it.
	 */
	private static final List<String> UPDATE_SITE_URLS = Arrays.asList("download.updates-one.example",
			"download.updates-two.example");

	@Override
	public void run() {
		// For major 4 and minor 7 this gives "4.7".
		String knimeVersion = KNIMEConstants.MAJOR + "." + KNIMEConstants.MINOR;
		updateRepository(getRepositoryManager(IMetadataRepositoryManager.class), knimeVersion);
		updateRepository(getRepositoryManager(IArtifactRepositoryManager.class), knimeVersion);
	}

	static void updateRepository(IRepositoryManager<?> repoManager, String knimeVersion) {
		ArrayList<URI> repoUris = new ArrayList<>();
		// Both queries are combined so that disabled sites are rewritten too.
		repoUris.addAll(Arrays.asList(repoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)));
		repoUris.addAll(Arrays.asList(repoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_DISABLED)));
		for (URI repoUri : repoUris) {
			if (!matches(repoUri)) {
				continue;
			}
			URI updatedRepoUri = rewriteUpdateSiteUrl(repoUri, knimeVersion);
			// A URI without a trailing version segment comes back unchanged and is only logged
			// here.
			if (repoUri.equals(updatedRepoUri)) {
				System.out.println("Repository " + repoUri + " is up-to-date");
				continue;
			}
			// These values are read before the old entry is removed.
			String name = repoManager.getRepositoryProperty(repoUri, IRepository.PROP_NAME);
			String nickname = repoManager.getRepositoryProperty(repoUri, IRepository.PROP_NICKNAME);
			String description = repoManager.getRepositoryProperty(repoUri, IRepository.PROP_DESCRIPTION);
			String system = repoManager.getRepositoryProperty(repoUri, IRepository.PROP_SYSTEM);
			boolean enabled = repoManager.isEnabled(repoUri);
			// The new entry is added and set up first, and the old one is removed last.
			repoManager.addRepository(updatedRepoUri);
			repoManager.setRepositoryProperty(updatedRepoUri, IRepository.PROP_NAME, name);
			repoManager.setRepositoryProperty(updatedRepoUri, IRepository.PROP_NICKNAME, nickname);
			repoManager.setRepositoryProperty(updatedRepoUri, IRepository.PROP_DESCRIPTION, description);
			repoManager.setRepositoryProperty(updatedRepoUri, IRepository.PROP_SYSTEM, system);
			repoManager.setEnabled(updatedRepoUri, enabled);
			repoManager.removeRepository(repoUri);
			System.out.println("Changed repository " + repoUri + " to " + updatedRepoUri);
		}
	}

	static boolean matches(URI repoUri) {
		return UPDATE_SITE_URLS.stream().anyMatch(url -> repoUri.toString().contains(url));
	}

	static URI rewriteUpdateSiteUrl(URI repoUri, String knimeVersion) {
		try {
			// replace a trailing "/<major>.<minor>" path segment with the current version
			return new URI(repoUri.toString().replaceAll("/\\d+\\.\\d+$", "/" + knimeVersion));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid URI: " + repoUri);
		}
	}

	/**
	 * Each lookup step throws IllegalStateException if it finds nothing, which ends run.
	 */
	private <M extends IRepositoryManager<?>> M getRepositoryManager(Class<M> managerClass) {
		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<IProvisioningAgent> agentReference = bundleContext
				.getServiceReference(IProvisioningAgent.class);
		if (agentReference == null) {
			throw new IllegalStateException();
		}
		IProvisioningAgent agent = bundleContext.getService(agentReference);
		if (agent == null) {
			throw new IllegalStateException();
		}
		M repoMgr = agent.getService(managerClass);
		if (repoMgr == null) {
			throw new IllegalStateException();
		}
		return repoMgr;
	}

}
