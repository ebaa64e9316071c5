// Stand-in for the maker's framework (itx.erp): a user (row of base__user) with its groups and access methods.
package itx.erp.base.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class User implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	protected List<UserGroup> group = new ArrayList<>();
	/** access key (e.g. up.rtob_work_orders) → access method (none/full/record) */
	protected Map<String, String> access = new LinkedHashMap<>();

	/**
	 * Lower-case hex of the SHA-256 digest of the UTF-8 text; the form passwords are stored in.
	 */
	public static String hashPassword(String plain) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}

	public String getEmail() {
		return bsm.getProperty("email");
	}

	public String getUserType() {
		return bsm.getProperty("user_type");
	}

	public boolean isAdmin() {
		return "admin".equals(getUserType());
	}

	public boolean checkPassword(String plain) {
		String stored = bsm.getProperty("password");
		if (plain == null || stored == null)
			return false;
		byte[] a = hashPassword(plain).getBytes(StandardCharsets.US_ASCII);
		byte[] b = stored.trim().toLowerCase().getBytes(StandardCharsets.US_ASCII);
		return MessageDigest.isEqual(a, b);
	}

	/**
	 * "full" for an admin, else the user's method for the key, "none" when there is none.
	 */
	public String getAccessMethod(String key) {
		if (isAdmin())
			return "full";
		String m = access.get(key);
		return m == null ? "none" : m;
	}

	/** The access methods by key. */
	public Map<String, String> getPermissions() {
		return access;
	}

	public void setAccessMethods(Map<String, String> access) {
		this.access = access;
	}

	public List<UserGroup> getGroup() {
		return group;
	}

	public void setGroup(List<UserGroup> group) {
		this.group = group;
	}

	/** Not rendered as JSON: it holds the password hash. */
	@JsonIgnore
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
