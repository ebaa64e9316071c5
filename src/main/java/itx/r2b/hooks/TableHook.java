/*
 * When hosted, register runs execHook at once on the container's app config. Otherwise it stores
 * its subscriber so that execHook can unsubscribe it after the first initTables message, which
 * means the model loads once per registration.
 */
package itx.r2b.hooks;

import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;

import java.io.InputStream;

import jtbcore.db.model.DatabaseModel;
import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.event.MessageSubscriber;

/**
 * Loads the RTOB database model and initialises its tables, either directly
 * when hosted or once the tables of the ErpConfig are initialised.
 */
public class TableHook {
	protected MessageSubscriber subscriber = null;

	public void register() {
		if (ErpObjectContainer.HOSTED) {
			try {
				execHook(ErpObjectContainer.getInstance().getAppConfig());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		subscriber = new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				if (!"ErpConfig.initTables".equals(msg.getMessage()))
					return;
				execHook((ErpConfig) msg.getProp("value"));
			}
		};
		MessageBus.getInstance().subscribe(subscriber);
	}

	protected void execHook(ErpConfig c) {
		DatabaseModel dm = new DatabaseModel();
		// try-with-resources closes the stream. Load or init errors are printed, and the
		// unsubscribe below still runs.
		try (InputStream is = c.getInputStream("/itx/r2b/conf/dbmodel.xml");) {
			dm.loadModel(is);
			c.getConnection().initModel(dm);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// subscriber is null on the hosted path, so nothing is removed there.
		if (subscriber != null) {
			MessageBus.getInstance().unsubscribe(subscriber);
			subscriber = null;
		}
	}
}
