// Stand-in for the maker's framework (itx.erp): payload of "UserPermissionsService.checkAccess"; a subscriber may grant access with writable().
package itx.erp.base.model;

public class UserPermissionCheck {

	public String refObject;
	public Integer refId;
	public User user;
	protected boolean writable;

	public UserPermissionCheck(String refObject, Integer refId, User user) {
		this.refObject = refObject;
		this.refId = refId;
		this.user = user;
	}

	/** Grants the user write access to the checked record. */
	public void writable() {
		writable = true;
	}

	public boolean isWritable() {
		return writable;
	}
}
