/*
 * Checks that UpdateSiteUpdater rewrites a known 5.1 site to its 5.4 path in both p2 repository
 * managers, keeping its nickname and disabled state, and leaves a site already at 5.4 and one on
 * another host untouched.
 */
package com.bratavan.updatesiteupdater;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.Test;

public class UpdateSiteUpdaterTest {

	@Test
	public void movesOutdatedSitesToTheRunningVersion() throws Exception {
		URI outdated = new URI("https://download.updates-one.example/analytics-platform/5.1");
		URI current = new URI("https://download.updates-two.example/community/5.4");
		URI other = new URI("https://other.example/site/5.1");
		IProvisioningAgent agent = KnimeHostExample.start(outdated.toString(), current.toString(), other.toString());
		List<IRepositoryManager<?>> managers = List.of(agent.getService(IMetadataRepositoryManager.class),
				agent.getService(IArtifactRepositoryManager.class));
		for (IRepositoryManager<?> manager : managers) {
			// Nickname and disabled state are set in each manager so the assertions can check that
			// both carry over to the moved URI.
			manager.setRepositoryProperty(outdated, IRepository.PROP_NICKNAME, "Analytics");
			manager.setEnabled(outdated, false);
		}
		new UpdateSiteUpdater().run();
		URI moved = new URI("https://download.updates-one.example/analytics-platform/5.4");
		for (IRepositoryManager<?> manager : managers) {
			// ALL is expected to hold just current and other, and the disabled list only moved, so
			// the outdated URI is gone from both and moved stays disabled.
			assertEquals(Set.of(current, other), Set.of(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)));
			assertEquals(List.of(moved), List.of(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_DISABLED)));
			assertEquals("Analytics", manager.getRepositoryProperty(moved, IRepository.PROP_NICKNAME));
		}
	}

}
