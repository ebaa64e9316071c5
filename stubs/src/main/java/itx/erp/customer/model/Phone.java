// Stand-in for the maker's framework (itx.erp): a customer's phone number, a row of customer__phone.
package itx.erp.customer.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class Phone implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getPhoneId() {
		return bsm.getPropertyInt("phone_id");
	}

	public void setPhoneId(Integer p) {
		bsm.setProperty("phone_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public String getPhonenr() {
		return bsm.getProperty("phonenr");
	}

	public void setPhonenr(String p) {
		bsm.setProperty("phonenr", p);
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
