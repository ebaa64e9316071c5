/*
 * Lets a file linked to a work order through rtob__work_order_file inherit that work order's
 * permissions, using three MessageBus subscribers. One answers access checks and marks the file
 * writable for users who hold a work_order permission. Another appends those work-order
 * permissions to the inherited list shown for a file. The third passes file deletions to
 * WorkOrderService for logging. Each call to register adds another set of subscribers.
 */
package itx.r2b.hooks;

import itx.erp.base.model.DbFile;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.UserPermissionCheck;
import itx.erp.base.model.UserPermissionList;
import itx.erp.base.service.UserService;
import itx.r2b.RtobObjectContainer;
import itx.r2b.service.WorkOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.event.MessageSubscriber;

/**
 * Files linked to a work-order are accessible to those users who have a
 * permission on that work-order.
 */
public class FileAccessHook {
	public void register() {
		registerFileAccess();
		registerListInheritedPermissions();
		logDeletion();
	}

	public void registerFileAccess() {
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				// Every bus message reaches every subscriber, so each handler first filters by
				// message name and then handles only the "file" object type.
				if (!"UserPermissionsService.checkAccess".equals(msg.getMessage()))
					return;
				UserPermissionCheck upc = (UserPermissionCheck) msg.getProp("value");
				if (!"file".equals(upc.refObject)) {
					return;
				}
				// The query matches only on up.user_id, so a permission granted to a group does
				// not count for its members here.
				String sql = "select count(*) from rtob__work_order_file f " + "join base__user_permission up on (up.ref_object = 'work_order' and up.ref_id = f.work_order_id) "
						+ "where up.user_id = ? " + "and f.db_file_id = ?";
				try {
					Integer v = RtobObjectContainer.getInstance().getSqlConnection().queryValue(sql, Integer.class, new Object[] { upc.user.getUserId(), upc.refId });
					// Any matching row grants write access, whatever the access_method. A count of
					// zero leaves upc unchanged, so the decision stays with other checks.
					if (v > 0) {
						upc.writable();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void registerListInheritedPermissions() {
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				if (!"UserPermissionService.getPermissions".equals(msg.getMessage()))
					return;
				UserPermissionList upl = (UserPermissionList) msg.getProp("value");
				if (!"file".equals(upl.getRefObject())) {
					return;
				}
				try {
					UserService uservice = RtobObjectContainer.getInstance().getUserService();
					// Returns one row per permission on each work order that references the file.
					// The user and group joins are left joins, so either name may be null.
					String sql = "select up.*, u.username, ug.group_name, wo.work_order_id, wo.description work_order_description, up.access_method from rtob__work_order_file wof "
							+ "join rtob__work_order wo on (wo.work_order_id = wof.work_order_id) "
							+ "join base__user_permission up on (wo.work_order_id = up.ref_id and up.ref_object='work_order') "
							+ "left join base__user u on (up.user_id = u.user_id) " + "left join base__user_group ug on (up.group_id = ug.user_group_id) "
							+ "where db_file_id = ?";

					List<UserPermission> recs = uservice.queryToList(UserPermission.class, sql, new Object[] { upl.getRefId() });

					// The list keeps entries in the order they were first seen, while the map
					// finds an existing entry by its user-group key.
					List<UserPermission> contractsInherited = new ArrayList<UserPermission>();
					Map<String, UserPermission> map = new HashMap<String, UserPermission>();
					for (int x = 0; x < recs.size(); x++) {
						UserPermission up = recs.get(x);
						String woId = up.getBaseStringMap().getProperty("work_order_id");
						String woDescription = up.getBaseStringMap().getProperty("work_order_description");
						String woName = "WB" + woId + " " + woDescription;
						// Example: user 5 with no group and permissions on work orders 12 "Roof"
						// and 14 "Hall" gives the key "5-null". The result is one entry with the
						// note "WB12 Roof & WB14 Hall".
						String refKey = up.getUserId() + "-" + up.getGroupId();
						if (map.containsKey(refKey)) {
							// same user/group already listed: append the work order to its note
							UserPermission first = map.get(refKey);
							String pn = first.getBaseStringMap().getProperty("permission_note");
							pn += " & " + woName;
							first.getBaseStringMap().setProperty("permission_note", pn);
						} else {
							up.getBaseStringMap().setProperty("permission_note", woName);
							map.put(refKey, up);
							contractsInherited.add(up);
						}

					}
					// Continuing the example, the note becomes "Contract(en): WB12 Roof & WB14
					// Hall".
					for (int x = 0; x < contractsInherited.size(); x++) {
						String n = contractsInherited.get(x).getPermissionNote();
						if (n.length() > 0) {
							contractsInherited.get(x).setPermissionNote("Contract(en): " + n);
						}
					}
					// The results are added to the list carried in the message, so the publisher
					// sees them once dispatch returns.
					upl.getInheritedPermissions().addAll(contractsInherited);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
	}

	public void logDeletion() {
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				if (!"FileService.deleteFile".equals(msg.getMessage()))
					return;
				DbFile f = (DbFile) msg.getProp("value");
				try {
					WorkOrderService w = (WorkOrderService) RtobObjectContainer.getInstance().getBean("workOrderService");
					// userId stays null unless the message holds an Integer under "userId". A
					// value of any other type is ignored.
					Integer userId = null;
					if (msg.getProp("userId") instanceof Integer) {
						userId = (Integer) msg.getProp("userId");
					}
					w.logFileDeletion(f, userId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

}
