/*
 * Links a work order to either a user or a user group, stored as keyed properties in a map.
 * getDescription turns whichever id is set into readable text. It looks up the name through the
 * UserService held by the application's RtobObjectContainer singleton.
 */
package itx.r2b.model;

import itx.erp.base.model.User;
import itx.erp.base.service.UserService;
import itx.r2b.RtobObjectContainer;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WorkOrderUserGroup implements BaseStringMapObject{

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getWorkOrderUserGroupId() {
		return bsm.getPropertyInt( "work_order_user_group_id" );
	}

	public void setWorkOrderUserGroupId(Integer p) {
		bsm.setProperty("work_order_user_group_id", p);
	}

	public Integer getWorkOrderId() {
		return bsm.getPropertyInt( "work_order_id" );
	}

	public void setWorkOrderId(Integer p) {
		bsm.setProperty("work_order_id", p);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt( "user_id" );
	}

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
	}

	public Integer getUserGroupId() {
		return bsm.getPropertyInt( "user_group_id" );
	}

	public void setUserGroupId(Integer p) {
		bsm.setProperty("user_group_id", p);
	}

	/**
	 * The user id is checked first, so when both ids are set the group is ignored. User 5 gives
	 * "User, " followed by that user's username. A group gives "Group, " followed by its name.
	 * With neither id set, or on any exception during the lookup, it returns an empty string after
	 * printing the stack trace.
	 */
	public String getDescription() {
		try {
			UserService s = RtobObjectContainer.getInstance().getUserService();
			if (this.getUserId() != null) {
				User u = s.readUser(this.getUserId());
				return "User, " + u.getUsername();
			} else if (this.getUserGroupId() != null) {
				return "Group, " + s.getGroupName(this.getUserGroupId());
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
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
