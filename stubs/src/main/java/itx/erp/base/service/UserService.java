// Stand-in for the maker's framework (itx.erp): reads users with their groups and access methods, and searches them.
package itx.erp.base.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import jtbcore.db.common.QueryBuilder;
import jtbcore.db.common.QueryResult;
import jtbcore.db.common.SqlConnection;
import jtbcore.model.BaseStringMap;
import jtbcore.service.ServiceBase;

public class UserService extends ServiceBase {

	/** The user, or null when there is none with this id. */
	public User readUser(Integer id) throws SQLException {
		if (id == null)
			return null;
		return fill(connection.queryBsm("select * from base__user where user_id = ?", new Object[] { id }));
	}

	/** The user, or null when the name is unknown. */
	public User readUser(String username) throws SQLException {
		if (username == null)
			return null;
		return fill(connection.queryBsm("select * from base__user where username = ?", new Object[] { username }));
	}

	protected User fill(BaseStringMap row) throws SQLException {
		if (row == null)
			return null;
		User u = SqlConnection.toObject(User.class, row);
		List<UserGroup> groups = new ArrayList<>();
		for (BaseStringMap g : connection.queryBsmList("select distinct g.* from base__user_group g join base__user_group_member m on (m.user_group_id = g.user_group_id) "
				+ "where m.user_id = ? order by g.group_name, g.user_group_id", new Object[] { u.getUserId() }))
			groups.add(SqlConnection.toObject(UserGroup.class, g));
		u.setGroup(groups);
		Map<String, String> access = new LinkedHashMap<>();
		for (BaseStringMap a : connection.queryBsmList("select access_key, access_method from base__user_access where user_id = ? order by user_access_id", new Object[] { u.getUserId() })) {
			if (a.getProperty("access_key") != null && a.getProperty("access_method") != null)
				access.put(a.getProperty("access_key"), a.getProperty("access_method"));
		}
		u.setAccessMethods(access);
		return u;
	}

	public String getUsername(Integer id) throws SQLException {
		if (id == null)
			return null;
		return connection.queryValue("select username from base__user where user_id = ?", String.class, new Object[] { id });
	}

	public String getGroupName(Integer groupId) throws SQLException {
		if (groupId == null)
			return null;
		return connection.queryValue("select group_name from base__user_group where user_group_id = ?", String.class, new Object[] { groupId });
	}

	/**
	 * A page of users by name (opts: start, pageSize, q matched against username, names and e-mail).
	 */
	public QueryResult<User> searchUsers(Map<String, Object> opts) throws SQLException {
		if (opts == null)
			opts = new HashMap<>();
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("base__user");
		for (String f : new String[] { "user_id", "username", "firstname", "lastname", "email", "user_type", "edited", "created" })
			qb.addSelectField(f);
		Object q = opts.get("q");
		if (q != null && !q.toString().isBlank()) {
			String like = "%" + q.toString().trim().toLowerCase() + "%";
			qb.addWhere("lower(base__user.username) like ? or lower(base__user.firstname) like ? or lower(base__user.lastname) like ? or lower(base__user.email) like ?",
					new Object[] { like, like, like, like });
		}
		qb.setRawOrderBy("base__user.username, base__user.user_id");
		QueryResult<User> qr = new QueryResult<>();
		try (ResultSet rs = qb.queryResultSet()) {
			qr.fill(opts, User.class, rs);
		}
		return qr;
	}
}
