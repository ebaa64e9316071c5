// Stand-in for the maker's framework (itx.erp): a customer's e-mail address, a row of customer__email.
package itx.erp.customer.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class Email implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getEmailId() {
		return bsm.getPropertyInt("email_id");
	}

	public void setEmailId(Integer p) {
		bsm.setProperty("email_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public String getEmailAddress() {
		return bsm.getProperty("email_address");
	}

	public void setEmailAddress(String p) {
		bsm.setProperty("email_address", p);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String p) {
		bsm.setProperty("description", p);
	}

	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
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
