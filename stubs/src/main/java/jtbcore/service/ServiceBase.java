// Stand-in for the maker's framework (jtbcore): base of the services, holding the injected database connection.
package jtbcore.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jtbcore.db.common.SqlConnection;
import jtbcore.model.BaseStringMap;

public class ServiceBase {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * The first row as an object of the class, or null.
	 */
	public <T> T queryToObject(Class<T> cls, String sql, Object[] params) throws SQLException {
		BaseStringMap bsm = connection.queryBsm(sql, params);
		return bsm == null ? null : SqlConnection.toObject(cls, bsm);
	}

	public <T> List<T> queryToList(Class<T> cls, String sql, Object[] params) throws SQLException {
		List<T> r = new ArrayList<>();
		for (BaseStringMap bsm : connection.queryBsmList(sql, params))
			r.add(SqlConnection.toObject(cls, bsm));
		return r;
	}

	public <T> T queryValue(Class<T> cls, String sql, Object[] params) throws SQLException {
		return connection.queryValue(sql, cls, params);
	}
}
