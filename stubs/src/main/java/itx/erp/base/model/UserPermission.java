// Stand-in for the maker's framework (itx.erp): a per-record permission (row of base__user_permission) for a user or a group.
package itx.erp.base.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class UserPermission implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
	}

	public Integer getGroupId() {
		return bsm.getPropertyInt("group_id");
	}

	public void setGroupId(Integer p) {
		bsm.setProperty("group_id", p);
	}

	public void setAccessMethod(String p) {
		bsm.setProperty("access_method", p);
	}

	public String getPermissionNote() {
		return bsm.getProperty("permission_note");
	}

	public void setPermissionNote(String p) {
		bsm.setProperty("permission_note", p);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
