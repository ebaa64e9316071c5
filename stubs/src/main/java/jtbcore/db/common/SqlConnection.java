// Stand-in for the maker's framework (jtbcore): the database connection (H2 through JDBC) with its query helpers.
package jtbcore.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jtbcore.db.model.DatabaseModel;
import jtbcore.event.EventMessage;
import jtbcore.event.MessageBus;
import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class SqlConnection {

	protected String url;
	protected Connection jdbc;
	/** table → (column → SQL type name), read from the database */
	protected final Map<String, Map<String, String>> columnCache = new ConcurrentHashMap<>();

	public void setUrl(String url) {
		this.url = url;
	}

	protected synchronized Connection getJdbcConnection() throws SQLException {
		if (jdbc == null || jdbc.isClosed()) {
			if (url == null)
				throw new SQLException("Database not configured");
			jdbc = DriverManager.getConnection(url, "sa", "");
		}
		return jdbc;
	}

	protected PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = getJdbcConnection().prepareStatement(sql);
		bind(ps, params);
		return ps;
	}

	protected static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Date && !(p instanceof Timestamp))
				p = new Timestamp(((Date) p).getTime());
			ps.setObject(i + 1, p);
		}
	}

	public void query(String sql, Object[] params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
		}
	}

	public <T> T queryValue(String sql, Class<T> cls, Object[] params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				return null;
			return convert(rs.getObject(1), cls);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T> T convert(Object v, Class<T> cls) {
		if (v == null)
			return null;
		if (cls.isInstance(v))
			return (T) v;
		if (cls == Integer.class)
			return (T) (v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim()));
		if (cls == Long.class)
			return (T) (v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim()));
		if (cls == Double.class)
			return (T) (v instanceof Number ? (Object) ((Number) v).doubleValue() : Double.valueOf(v.toString().trim()));
		if (cls == String.class)
			return (T) v.toString();
		if (cls == Boolean.class)
			return (T) Boolean.valueOf("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
		return (T) v;
	}

	public BaseStringMap queryBsm(String sql, Object[] params) throws SQLException {
		List<BaseStringMap> l = queryBsmListLimit(1, sql, params);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<BaseStringMap> queryBsmList(String sql, Object[] params) throws SQLException {
		return queryBsmListLimit(null, sql, params);
	}

	public List<BaseStringMap> queryBsmListLimit(Integer limit, String sql, Object[] params) throws SQLException {
		List<BaseStringMap> r = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, params)) {
			if (limit != null)
				ps.setMaxRows(limit);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					r.add(BaseStringMap.fromRow(rs));
			}
		}
		return r;
	}

	/**
	 * A result set that closes its statement once it is closed.
	 */
	public ResultSet queryResultSet(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/**
	 * A new object of the class holding the row.
	 */
	public static <T> T toObject(Class<T> cls, BaseStringMap bsm) throws SQLException {
		try {
			T o = cls.getDeclaredConstructor().newInstance();
			((BaseStringMapObject) o).setBaseStringMap(bsm);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Cannot create " + cls.getName(), e);
		}
	}

	protected Map<String, String> columns(String table) throws SQLException {
		Map<String, String> cols = columnCache.get(table);
		if (cols == null) {
			cols = new LinkedHashMap<>();
			try (PreparedStatement ps = prepare("select column_name, data_type from information_schema.columns where table_name = ? order by ordinal_position",
					new Object[] { table.toLowerCase() }); ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					cols.put(rs.getString(1).toLowerCase(), rs.getString(2).toUpperCase());
			}
			if (!cols.isEmpty())
				columnCache.put(table, cols);
		}
		return cols;
	}

	/**
	 * Inserts the object's row when its id is empty, else updates it. Only the table's own columns are
	 * written; created and edited are kept up to date. The id is returned and set on the object.
	 */
	public Integer save(String table, String idColumn, BaseStringMapObject obj) throws SQLException {
		Map<String, String> cols = columns(table);
		if (cols.isEmpty())
			throw new SQLException("Unknown table: " + table);
		BaseStringMap bsm = obj.getBaseStringMap();
		Integer id = bsm.getPropertyInt(idColumn);
		Date now = new Date();
		if (cols.containsKey("edited"))
			bsm.setProperty("edited", now);
		if (id == null && cols.containsKey("created") && bsm.getProperty("created") == null)
			bsm.setProperty("created", now);
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String c : cols.keySet()) {
			if (c.equals(idColumn) || !bsm.hasProperty(c) || (id != null && c.equals("created")))
				continue;
			names.add(c);
			values.add(value(bsm.getProperty(c), cols.get(c)));
		}
		if (id == null) {
			StringBuilder q = new StringBuilder("insert into " + table + " (" + String.join(", ", names) + ") values (");
			for (int i = 0; i < names.size(); i++)
				q.append(i == 0 ? "?" : ", ?");
			q.append(")");
			try (PreparedStatement ps = getJdbcConnection().prepareStatement(q.toString(), Statement.RETURN_GENERATED_KEYS)) {
				bind(ps, values.toArray());
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next())
						id = keys.getInt(1);
				}
			}
			bsm.setProperty(idColumn, id);
		} else if (!names.isEmpty()) {
			StringBuilder q = new StringBuilder("update " + table + " set ");
			for (int i = 0; i < names.size(); i++)
				q.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
			q.append(" where ").append(idColumn).append(" = ?");
			values.add(id);
			query(q.toString(), values.toArray());
		}
		MessageBus.getInstance().publish(new EventMessage("SqlConnection.save").setProp("value", obj));
		return id;
	}

	/** Text for a column of the given type: blank counts as no value except in text columns. */
	protected static Object value(String v, String type) {
		if (v != null && v.isBlank() && !(type.contains("CHAR") || type.contains("CLOB")))
			return null;
		return v;
	}

	/**
	 * Creates the model's missing tables and adds their missing columns.
	 */
	public void initModel(DatabaseModel dm) throws SQLException {
		for (DatabaseModel.Table t : dm.getTables()) {
			Map<String, String> existing = columns(t.name);
			if (existing.isEmpty()) {
				List<String> defs = new ArrayList<>();
				if (t.idColumn != null)
					defs.add(t.idColumn + " int auto_increment primary key");
				for (Map.Entry<String, String> c : t.columns.entrySet())
					defs.add(c.getKey() + " " + c.getValue());
				query("create table " + t.name + " (" + String.join(", ", defs) + ")", null);
			} else {
				for (Map.Entry<String, String> c : t.columns.entrySet()) {
					if (!existing.containsKey(c.getKey()))
						query("alter table " + t.name + " add column " + c.getKey() + " " + c.getValue(), null);
				}
			}
			columnCache.remove(t.name);
		}
	}
}
