// Stand-in for the maker's framework (itx.erp): a sign-in session (row of base__web_session); its cookie value is the jtbauth token.
package itx.erp.base.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WebSession implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getWebSessionId() {
		return bsm.getPropertyInt("web_session_id");
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	/** From the join with base__user. */
	public String getUsername() {
		return bsm.getProperty("username");
	}

	public String getCookieValue() {
		return bsm.getProperty("cookie_value");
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
