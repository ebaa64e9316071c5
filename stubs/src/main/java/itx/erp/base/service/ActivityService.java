// Stand-in for the maker's framework (itx.erp): creates activity-log entries about a referenced record.
package itx.erp.base.service;

import java.io.IOException;
import java.sql.SQLException;

import itx.erp.base.model.Activity;

public class ActivityService extends ErpServiceBase {

	/**
	 * Saves an activity of the user about (refObject, refId); a non-null ref is logged as value "ref".
	 */
	public Activity createActivityRef(Integer userId, String refObject, Integer refId, String code, String shortDescription, Object ref) throws SQLException, IOException {
		Activity a = new Activity();
		a.setUserId(userId);
		a.setRefObject(refObject);
		a.setRefId(refId);
		a.setCode(code);
		a.setShortDescription(shortDescription);
		if (ref != null)
			a.addValue("ref", String.valueOf(ref), null);
		saveActivity(a);
		return a;
	}
}
