/*
 * Describes a service that cannot be used: it reports itself unavailable, supplies no handler, and
 * shows a lock icon with an HTML description saying its files are corrupt or missing.
 */
package beldetia.marvin.services.config;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class UnavailableService extends ServiceDescriptor {
	
	private static final Icon unavailableServiceIcon =
			new ImageIcon(UnavailableService.class.getResource(
					"/com/beldetia/icons/common/lock24.png"));

	@SuppressWarnings("rawtypes")
	@Override
	public ServiceHandler<? extends ServiceDescriptor> getServiceHandler() {
		// Callers get null rather than a handler, since nothing can run this service.
		return null;
	}

	@Override
	public Icon getIcon() {
		return unavailableServiceIcon;
	}

	@Override
	public String getDescription() {
		return "<html><body>This service can not be used or edited, <br>" +
				"service files are corrupt or missing.</body></html>";
	}

	@Override
	public final boolean isAvailable() {
		return false;
	}

	@Override
	public String getSimpleName() {
		return "Unavailable Service";
	}
}
