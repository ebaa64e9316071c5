// Stand-in for the maker's framework (itx.erp): reads user groups.
package itx.erp.base.service;

import java.sql.SQLException;
import java.util.List;

import itx.erp.base.model.UserGroup;
import jtbcore.exception.JTBException;
import jtbcore.service.ServiceBase;

public class GroupService extends ServiceBase {

	/** The groups flagged to be selected by default for new permissions. */
	public List<UserGroup> readDefaultSelected() throws SQLException, JTBException {
		return queryToList(UserGroup.class, "select * from base__user_group where default_selected = true order by group_name, user_group_id", new Object[0]);
	}
}
