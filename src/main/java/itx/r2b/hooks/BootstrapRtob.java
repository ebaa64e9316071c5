package itx.r2b.hooks;

import itx.erp.ErpObjectContainer;
import itx.r2b.RtobObjectContainer;
import itx.r2b.conf.RtobConf;

import java.sql.SQLException;

import jtbcore.event.LookupChain;
import jtbcore.exception.ContainerException;

/**
 * File, Html, Table, Email-template and object-change hooks used by RTOB.
 */
public class BootstrapRtob {
	/**
	 * Attach every RTOB-specific hook to the message bus / lookup chain.
	 */
	public static void startupHooks() throws ContainerException {
		ErpObjectContainer.RTOB_ENABLED = true;
		new TableHook().register();
		new HtmlHook().register();
		new FileAccessHook().register();
		new ObjectChangeHook().register();
		// If the configured admin URL cannot be read, the lookup falls back to the URL it was
		// given.
		LookupChain.getInstance().addLookup("adminUrl", url -> {
			try {
				return RtobConf.getInstance().getAdminUrl();
			} catch (SQLException e) {
				return url;
			}
		});
		RtobObjectContainer oc = RtobObjectContainer.getInstance();
		oc.cleanTemp();
		oc.getAppConfig();
		// Registered last, after the container has cleaned its temp files and loaded the app
		// config.
		new EmailTemplateHook().register();
	}
}
