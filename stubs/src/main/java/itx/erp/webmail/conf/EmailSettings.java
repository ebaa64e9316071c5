// Stand-in for the maker's framework (itx.erp): the default e-mail sender, read from the ini section [mail] (fromName, fromEmail).
package itx.erp.webmail.conf;

import itx.erp.helper.ErpConfig;

public class EmailSettings {

	protected static final String DEFAULT_FROM_NAME = "Administrator";
	protected static final String DEFAULT_FROM_EMAIL = "noreply@localhost";

	protected ErpConfig appConfig;

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public String getFromName() {
		return mailSetting("fromName", DEFAULT_FROM_NAME);
	}

	public String getFromEmail() {
		return mailSetting("fromEmail", DEFAULT_FROM_EMAIL);
	}

	protected String mailSetting(String key, String def) {
		if (appConfig == null || appConfig.getIniParser() == null)
			return def;
		String v = appConfig.getIniParser().get("mail", key);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}
}
