/*
 * Checks, through the services from RtobObjectContainer, that access to a stored file follows the
 * permissions of the work orders it is linked to, and that deleting the file removes those links.
 * The test writes users, a group, two work orders and their permission rows straight into the
 * database and saves two files for one user. It links only one of the files to both work orders,
 * then queries UserPermissionService for access checks and for the file's inherited permission
 * list. FileService.deleteFile is then checked against rtob__work_order_file and the file-unlink
 * activity rows.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.FileService;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.UserService;
import itx.r2b.model.WorkOrder;
import itx.r2b.service.WorkOrderService;
import jtbcore.db.common.SqlConnection;
import jtbcore.exception.AuthorizationException;

/**
 * The framework's file manager calls the permission service and the file service; the hook answers through the message bus.
 */
class FileAccessHookTest {

	@Test
	void fileOnWorkOrdersFollowsTheirPermissionsAndIsUnlinkedWhenDeleted() throws Exception {
		SqlConnection db = TestServer.db();
		RtobObjectContainer oc = RtobObjectContainer.getInstance();
		UserPermissionService ups = (UserPermissionService) oc.getBean("userPermissionService");
		UserService us = (UserService) oc.getBean("userService");
		FileService fs = (FileService) oc.getBean("fileService");
		WorkOrderService wos = (WorkOrderService) oc.getBean("workOrderService");
		// The nanoTime suffix keeps names and descriptions unique across runs.
		String s = Long.toString(System.nanoTime());

		int direct = TestServer.user("fa-direct-" + s, "x", "user"), member = TestServer.user("fa-member-" + s, "x", "user"), stranger = TestServer.user("fa-other-" + s, "x", "user");
		db.query("insert into base__user_group (group_name) values (?)", new Object[] { "fa-crew-" + s });
		int group = db.queryValue("select user_group_id from base__user_group where group_name = ?", Integer.class, new Object[] { "fa-crew-" + s });
		db.query("insert into base__user_group_member (user_id, user_group_id) values (?, ?)", new Object[] { member, group });
		int wo1 = workOrder(db, "Dak " + s), wo2 = workOrder(db, "Gevel " + s);
		// wo1 grants direct write access; wo2 grants write access both to direct and to the group.
		permission(db, wo1, direct, null);
		permission(db, wo2, direct, null);
		permission(db, wo2, null, group);
		// Both files belong to direct, but only file is linked below; loose stays unlinked.
		int file = file(fs, us.readUser(direct), s), loose = file(fs, us.readUser(direct), s);
		wos.linkFile(wo1, file);
		wos.linkFile(wo2, file);

		// a direct permission on a linked work order grants the file; a group one, none, or an unlinked file does not
		User directUser = us.readUser(direct);
		assertDoesNotThrow(() -> ups.checkAccess(directUser, "file", file));
		assertThrows(AuthorizationException.class, () -> ups.checkAccess(us.readUser(member), "file", file));
		assertThrows(AuthorizationException.class, () -> ups.checkAccess(us.readUser(stranger), "file", file));
		assertThrows(AuthorizationException.class, () -> ups.checkAccess(directUser, "file", loose));

		// the file's permission list inherits one entry per user or group, noting every work order it comes from
		List<UserPermission> perms = ups.readByRef("file", file);
		Map<String, String> notes = new HashMap<>();
		for (UserPermission up : perms)
			notes.put(up.getUserId() + "-" + up.getGroupId(), up.getPermissionNote());
		assertEquals(2, perms.size(), notes.toString());
		String note = notes.get(direct + "-null");
		// The note is the 14-character prefix "Contract(en): " followed by one "WB<id>
		// <description>" per work order, joined by " & ". The entries are compared as a set
		// because their order is not fixed.
		assertEquals("Contract(en): ", note.substring(0, 14));
		assertEquals(Set.of("WB" + wo1 + " Dak " + s, "WB" + wo2 + " Gevel " + s), Set.of(note.substring(14).split(" & ")));
		// The group is named only on wo2, so its note lists just that order.
		assertEquals("Contract(en): WB" + wo2 + " Gevel " + s, notes.get("null-" + group));

		// deleting it unlinks it from both work orders and logs that on each
		fs.deleteFile(fs.readFile(file), direct);
		assertEquals(0, db.queryValue("select count(*) from rtob__work_order_file where db_file_id = ?", Integer.class, new Object[] { file }));
		String logged = "select count(*) from base__activity where code = 'file-unlink' and ref_object = ? and ref_id = ? and user_id = ?";
		for (int wo : new int[] { wo1, wo2 })
			assertEquals(1, db.queryValue(logged, Integer.class, new Object[] { WorkOrder.class.getName(), wo, direct }), "work order " + wo);
	}

	private static int workOrder(SqlConnection db, String description) throws Exception {
		WorkOrder wo = new WorkOrder();
		wo.setDescription(description);
		// db.save returns the generated work_order_id.
		return db.save("rtob__work_order", "work_order_id", wo);
	}

	private static void permission(SqlConnection db, int workOrderId, Integer userId, Integer groupId) throws Exception {
		// Each row references 'work_order' with write access; one of userId and groupId is passed
		// as null.
		db.query("insert into base__user_permission (ref_object, ref_id, user_id, group_id, access_method) values ('work_order', ?, ?, ?, 'write')",
				new Object[] { workOrderId, userId, groupId });
	}

	private static int file(FileService fs, User owner, String s) throws Exception {
		DbFile f = new DbFile();
		f.setOriginalFilename("plan-" + s + ".txt");
		f.setRefDescription("test upload");
		fs.saveFile(owner, f, true);
		// saveFile sets the id on f, so it is read after the call.
		return f.getDbFileId();
	}
}
