package de.tortavex.trafficos.device.tests;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Test wiring, not a test: the tests register their own repository, without a repo_id, so the
 * configuration handler's repository reference (target repo_id=tos.trafficos) is pointed at it.
 */
@Component(immediate = true)
public class RepositoryTargetConfig {

	@Reference
	private ConfigurationAdmin configAdmin;

	@Activate
	public void activate() throws IOException {
		Dictionary<String, Object> properties = new Hashtable<>();
		// The filter matches only repositories that have no repo_id property, so the handler binds
		// the repository the tests register instead of the tos.trafficos one.
		properties.put("repository.target", "(!(repo_id=*))");
		// The "?" location leaves the configuration unbound to a single bundle, so the handler's
		// bundle can receive it.
		configAdmin.getConfiguration("de.tortavex.trafficos.device.proxy.DeviceServiceConfigHandler", "?").update(properties);
	}
}
