// Stand-in for the maker's framework (itx.erp): a customer; the row of customer__customer in a BaseStringMap, with its phones, e-mail addresses and postal addresses as lists.
package itx.erp.customer.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class Customer implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	protected List<Phone> phones = new ArrayList<>();
	protected List<Email> emails = new ArrayList<>();
	protected List<Address> addresses = new ArrayList<>();

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public String getCustomerType() {
		return bsm.getProperty("customer_type");
	}

	public void setCustomerType(String p) {
		bsm.setProperty("customer_type", p);
	}

	public String getCustomerName() {
		return bsm.getProperty("customer_name");
	}

	public void setCustomerName(String p) {
		bsm.setProperty("customer_name", p);
	}

	public String getContactPerson() {
		return bsm.getProperty("contact_person");
	}

	public void setContactPerson(String p) {
		bsm.setProperty("contact_person", p);
	}

	public String getCocNumber() {
		return bsm.getProperty("coc_number");
	}

	public void setCocNumber(String p) {
		bsm.setProperty("coc_number", p);
	}

	public String getVatNumber() {
		return bsm.getProperty("vat_number");
	}

	public void setVatNumber(String p) {
		bsm.setProperty("vat_number", p);
	}

	public String getIban() {
		return bsm.getProperty("iban");
	}

	public void setIban(String p) {
		bsm.setProperty("iban", p);
	}

	public String getBic() {
		return bsm.getProperty("bic");
	}

	public void setBic(String p) {
		bsm.setProperty("bic", p);
	}

	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String p) {
		bsm.setProperty("note", p);
	}

	public Date getBirthDate() {
		return bsm.getPropertyDateTime("birth_date");
	}

	public void setBirthDate(Date p) {
		bsm.setProperty("birth_date", p);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}

	public List<Email> getEmails() {
		return emails;
	}

	public void setEmails(List<Email> emails) {
		this.emails = emails;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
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
