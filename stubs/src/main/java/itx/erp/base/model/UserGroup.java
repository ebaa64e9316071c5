// Stand-in for the maker's framework (itx.erp): a user group (row of base__user_group), equal by id.
package itx.erp.base.model;

import java.util.Objects;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class UserGroup implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getUserGroupId() {
		return bsm.getPropertyInt("user_group_id");
	}

	public String getGroupName() {
		return bsm.getProperty("group_name");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UserGroup))
			return false;
		Integer id = getUserGroupId();
		return id != null && id.equals(((UserGroup) o).getUserGroupId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getUserGroupId());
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
