// Stand-in for the maker's framework (itx.erp): a customer's postal address, a row of customer__address.
package itx.erp.customer.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class Address implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getAddressId() {
		return bsm.getPropertyInt("address_id");
	}

	public void setAddressId(Integer p) {
		bsm.setProperty("address_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public String getStreet() {
		return bsm.getProperty("street");
	}

	public void setStreet(String p) {
		bsm.setProperty("street", p);
	}

	public String getStreetNo() {
		return bsm.getProperty("street_no");
	}

	public void setStreetNo(String p) {
		bsm.setProperty("street_no", p);
	}

	public String getZipcode() {
		return bsm.getProperty("zipcode");
	}

	public void setZipcode(String p) {
		bsm.setProperty("zipcode", p);
	}

	public String getCity() {
		return bsm.getProperty("city");
	}

	public void setCity(String p) {
		bsm.setProperty("city", p);
	}

	public String getCountry() {
		return bsm.getProperty("country");
	}

	public void setCountry(String p) {
		bsm.setProperty("country", p);
	}

	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String p) {
		bsm.setProperty("note", p);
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
