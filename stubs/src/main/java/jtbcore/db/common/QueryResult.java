// Stand-in for the maker's framework (jtbcore): one page of a query's rows as objects, with the total row count.
package jtbcore.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jtbcore.model.BaseStringMap;

public class QueryResult<T> {

	protected List<T> objects = new ArrayList<>();
	protected Integer start = 0;
	protected Integer pageSize;
	protected Integer rowCount = 0;

	/**
	 * Reads every row, keeping as objects those from opts.start on, at most opts.pageSize of them. The
	 * result set is closed afterwards.
	 */
	public void fill(Map<String, Object> opts, Class<T> cls, ResultSet rs) throws SQLException {
		start = opts.get("start") instanceof Number ? Math.max(0, ((Number) opts.get("start")).intValue()) : 0;
		pageSize = opts.get("pageSize") instanceof Number ? ((Number) opts.get("pageSize")).intValue() : null;
		objects = new ArrayList<>();
		int row = 0;
		try (rs) {
			while (rs.next()) {
				if (row >= start && (pageSize == null || objects.size() < pageSize))
					objects.add(SqlConnection.toObject(cls, BaseStringMap.fromRow(rs)));
				row++;
			}
		}
		rowCount = row;
	}

	public List<T> getObjects() {
		return objects;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}
}
