// Stand-in for the maker's framework (itx.erp): base of the services that write activity-log entries.
package itx.erp.base.service;

import java.sql.SQLException;

import itx.erp.base.model.Activity;
import jtbcore.service.ServiceBase;

public class ErpServiceBase extends ServiceBase {

	/** Stores the activity in base__activity (publishes "SqlConnection.save"). */
	protected void saveActivity(Activity a) throws SQLException {
		connection.save("base__activity", "activity_id", a);
	}
}
