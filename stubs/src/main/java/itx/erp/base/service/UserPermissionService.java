// Stand-in for the maker's framework (itx.erp): per-record permissions of users and groups (base__user_permission) and the access check.
package itx.erp.base.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.UserPermissionCheck;
import itx.erp.base.model.UserPermissionList;
import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.exception.AuthorizationException;
import jtbcore.exception.JTBException;
import jtbcore.model.BaseStringMap;
import jtbcore.service.ServiceBase;

public class UserPermissionService extends ServiceBase {

	/**
	 * Passes for an admin, for a permission of the user or one of his groups on the record, or when a
	 * subscriber of "UserPermissionsService.checkAccess" grants it; else throws AuthorizationException.
	 */
	public void checkAccess(User user, String refObject, Integer refId) throws SQLException, JTBException {
		if (user == null)
			throw new AuthorizationException("Not signed in");
		if (user.isAdmin() || hasPermission(user, refObject, refId))
			return;
		UserPermissionCheck upc = new UserPermissionCheck(refObject, refId, user);
		MessageBus.getInstance().publish(new EventMessage("UserPermissionsService.checkAccess").setProp("value", upc));
		if (!upc.isWritable())
			throw new AuthorizationException("No access to " + refObject + " " + refId);
	}

	protected boolean hasPermission(User user, String refObject, Integer refId) throws SQLException {
		if (refId == null)
			return false;
		List<Object> params = new ArrayList<>();
		params.add(refObject);
		params.add(refId);
		params.add(user.getUserId());
		StringBuilder sql = new StringBuilder("select count(*) from base__user_permission where ref_object = ? and ref_id = ? and (user_id = ?");
		List<UserGroup> groups = user.getGroup();
		if (!groups.isEmpty()) {
			sql.append(" or group_id in (");
			for (int x = 0; x < groups.size(); x++) {
				sql.append(x == 0 ? "?" : ", ?");
				params.add(groups.get(x).getUserGroupId());
			}
			sql.append(")");
		}
		sql.append(")");
		Integer n = connection.queryValue(sql.toString(), Integer.class, params.toArray());
		return n != null && n > 0;
	}

	/**
	 * The record's permissions (with username and group_name), followed by the inherited ones that
	 * subscribers of "UserPermissionService.getPermissions" add.
	 */
	public List<UserPermission> readByRef(String refObject, Integer refId) throws SQLException, JTBException {
		List<UserPermission> l = new ArrayList<>(queryToList(UserPermission.class,
				"select up.*, u.username, ug.group_name from base__user_permission up left join base__user u on (up.user_id = u.user_id) "
						+ "left join base__user_group ug on (up.group_id = ug.user_group_id) where up.ref_object = ? and up.ref_id = ? order by up.user_permission_id",
				new Object[] { refObject, refId }));
		UserPermissionList upl = new UserPermissionList(refObject, refId);
		MessageBus.getInstance().publish(new EventMessage("UserPermissionService.getPermissions").setProp("value", upl));
		l.addAll(upl.getInheritedPermissions());
		return l;
	}

	/** Replaces the record's permissions by the given ones (one per user or group). */
	public void savePermissions(String refObject, Integer refId, List<UserPermission> perms) throws SQLException {
		deletePermissions(refObject, refId);
		if (perms == null)
			return;
		Set<String> seen = new HashSet<>();
		for (UserPermission up : perms) {
			String key = up.getUserId() != null ? "u" + up.getUserId() : up.getGroupId() != null ? "g" + up.getGroupId() : null;
			if (key == null || !seen.add(key))
				continue;
			BaseStringMap bsm = up.getBaseStringMap();
			bsm.setProperty("user_permission_id", null);
			bsm.setProperty("ref_object", refObject);
			bsm.setProperty("ref_id", refId);
			connection.save("base__user_permission", "user_permission_id", up);
		}
	}

	public void deletePermissions(String refObject, Integer refId) throws SQLException {
		connection.query("delete from base__user_permission where ref_object = ? and ref_id = ?", new Object[] { refObject, refId });
	}
}
