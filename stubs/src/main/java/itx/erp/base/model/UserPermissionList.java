// Stand-in for the maker's framework (itx.erp): payload of "UserPermissionService.getPermissions"; subscribers add inherited permissions.
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

public class UserPermissionList {

	protected final String refObject;
	protected final Integer refId;
	protected final List<UserPermission> inheritedPermissions = new ArrayList<>();

	public UserPermissionList(String refObject, Integer refId) {
		this.refObject = refObject;
		this.refId = refId;
	}

	public String getRefObject() {
		return refObject;
	}

	public Integer getRefId() {
		return refId;
	}

	public List<UserPermission> getInheritedPermissions() {
		return inheritedPermissions;
	}
}
