// Stand-in for the maker's framework (jtbcore): builds a select over one table with joins, ANDed conditions, order and limit.
package jtbcore.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryBuilder {

	protected final SqlConnection connection;
	protected String table;
	protected final List<String> fields = new ArrayList<>();
	protected final List<String> joins = new ArrayList<>();
	protected final List<String> wheres = new ArrayList<>();
	protected final List<Object> params = new ArrayList<>();
	protected String rawOrderBy;
	protected Integer limit;

	public QueryBuilder(SqlConnection connection) {
		this.connection = connection;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void addSelectField(String field) {
		fields.add(table + "." + field);
	}

	public void addSelectField(String table, String field) {
		fields.add(table + "." + field);
	}

	public void addSelectField(String table, String field, String alias) {
		fields.add(table + "." + field + " " + alias);
	}

	public void addLeftJoin(String table, String onCondition) {
		joins.add(" left join " + table + " on (" + onCondition + ")");
	}

	public void addWhere(String condition, Object[] p) {
		wheres.add("(" + condition + ")");
		if (p != null)
			params.addAll(Arrays.asList(p));
	}

	public void setRawOrderBy(String orderBy) {
		this.rawOrderBy = orderBy;
	}

	public String getRawOrderBy() {
		return rawOrderBy;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	protected String toSql() {
		StringBuilder sql = new StringBuilder("select ");
		sql.append(fields.isEmpty() ? table + ".*" : String.join(", ", fields));
		sql.append(" from ").append(table);
		joins.forEach(sql::append);
		if (!wheres.isEmpty())
			sql.append(" where ").append(String.join(" and ", wheres));
		if (rawOrderBy != null && !rawOrderBy.isBlank())
			sql.append(" order by ").append(rawOrderBy);
		if (limit != null)
			sql.append(" limit ").append(limit.intValue());
		return sql.toString();
	}

	public ResultSet queryResultSet() throws SQLException {
		return connection.queryResultSet(toSql(), params.toArray());
	}
}
