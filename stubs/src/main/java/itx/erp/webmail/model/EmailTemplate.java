// Stand-in for the maker's framework (itx.erp): an e-mail template, a row of webmail__email_template.
package itx.erp.webmail.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class EmailTemplate implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public void setTemplateCode(String p) {
		bsm.setProperty("template_code", p);
	}

	public void setName(String p) {
		bsm.setProperty("name", p);
	}

	public String getSubject() {
		return bsm.getProperty("subject");
	}

	public void setSubject(String p) {
		bsm.setProperty("subject", p);
	}

	public String getFromName() {
		return bsm.getProperty("from_name");
	}

	public void setFromName(String p) {
		bsm.setProperty("from_name", p);
	}

	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}

	public void setFromEmail(String p) {
		bsm.setProperty("from_email", p);
	}

	public String getContent() {
		return bsm.getProperty("content");
	}

	public void setContent(String p) {
		bsm.setProperty("content", p);
	}

	public void setActive(Boolean p) {
		bsm.setProperty("active", p);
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
