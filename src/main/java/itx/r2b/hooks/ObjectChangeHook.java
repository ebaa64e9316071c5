/*
 * Sends an "ObjectChanged:<class name>" websocket message after saves of four model types, so
 * clients can tell which type changed. Other saves, and saves with no value, are ignored.
 */
package itx.r2b.hooks;

import itx.r2b.controller.websocket.WebsocketClientHolder;

import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.event.MessageSubscriber;

public class ObjectChangeHook {

	public void register() {
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				if (!"SqlConnection.save".equals(msg.getMessage()))
					return;
				if (msg.getProp("value") == null)
					return;
				String n = msg.getProp("value").getClass().getName();
				// Matching is by exact class name, so subclasses of these types send nothing.
				if ("itx.r2b.model.WorkOrder".equals(n) || "itx.r2b.model.WorkHour".equals(n) || "itx.r2b.model.WorkFeedback".equals(n) || "itx.erp.base.model.Activity".equals(n)) {
					WebsocketClientHolder.sendMessage("ObjectChanged:" + n);
				}
			}
		});
	}

}
