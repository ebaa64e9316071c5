// Stand-in for the maker's framework (itx.erp): application configuration. Reads the ini file in the data
// directory (config.ini), keeps settings in the database and sets the database up on autostart (init).
package itx.erp.helper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import jtbcore.db.common.SqlConnection;
import jtbcore.db.model.DatabaseModel;
import jtbcore.event.EventMessage;
import jtbcore.event.LookupChain;
import jtbcore.event.MessageBus;
import jtbcore.exception.FileException;
import jtbcore.util.AppLogger;
import jtbcore.util.IniParser;

public class ErpConfig {

	/** the framework's model files, loaded before the ErpConfig.initTables message */
	protected static final String[] MODELS = { "/itx/erp/base/conf/dbmodel.xml", "/itx/erp/customer/conf/dbmodel.xml", "/itx/erp/webmail/conf/dbmodel.xml" };

	protected ErpObjectContainer objectContainer;
	protected SqlConnection connection;
	protected IniParser iniParser;
	protected boolean initialized = false;

	public void setObjectContainer(ErpObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	public static boolean runsAsWinService() {
		return "1".equals(System.getProperty("jtoolbox.winService"));
	}

	public static InputStream getResourceAsInput(String path) throws FileException {
		InputStream is = ErpConfig.class.getResourceAsStream(path);
		if (is == null)
			throw new FileException("Resource not found: " + path);
		return is;
	}

	/**
	 * A file of a plug-in (LookupChain "ErpConfig.getInputStream") or else of the class path; null when neither has it.
	 */
	public InputStream getInputStream(String path) {
		Object o = LookupChain.getInstance().lookup("ErpConfig.getInputStream", path);
		if (o instanceof InputStream)
			return (InputStream) o;
		return ErpConfig.class.getResourceAsStream(path);
	}

	public synchronized IniParser getIniParser() {
		if (iniParser == null) {
			try {
				iniParser = new IniParser(new File(objectContainer.getDataDir(), "config.ini"));
			} catch (IOException | FileException e) {
				throw new IllegalStateException("Unable to read config.ini", e);
			}
		}
		return iniParser;
	}

	protected String ini(String section, String key, String def) {
		String v = getIniParser().get(section, key);
		return v == null || v.isEmpty() ? def : v;
	}

	public Integer getServerPort() {
		return Integer.valueOf(ini("main", "serverPort", "8080"));
	}

	public boolean isLocalOnly() {
		return "1".equals(ini("main", "localOnly", "0"));
	}

	public boolean isDesktopMode() {
		return "1".equals(System.getProperty("jtoolbox.desktopMode"));
	}

	public boolean startBrowser() {
		return isDesktopMode() && "1".equals(ini("main", "startBrowser", "0"));
	}

	public Integer getLimit() {
		return Integer.valueOf(ini("main", "listLimit", "25"));
	}

	/**
	 * Opens the database in the data directory, creates the framework's tables and the first admin user,
	 * then tells the plug-ins (ErpConfig.initTables) so that they add theirs. Runs once.
	 */
	public synchronized void init() throws Exception {
		if (initialized)
			return;
		initialized = true;
		connection.setUrl("jdbc:h2:" + objectContainer.getDataDir() + "/db;MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE");
		for (String m : MODELS) {
			try (InputStream is = ErpConfig.class.getResourceAsStream(m)) {
				DatabaseModel dm = new DatabaseModel();
				dm.loadModel(is);
				connection.initModel(dm);
			}
		}
		String adminPassword = ini("main", "adminPassword", null);
		Integer users = connection.queryValue("select count(*) from base__user", Integer.class, null);
		if (users == 0 && adminPassword != null) {
			connection.query("insert into base__user (username, password, user_type, created, edited) values (?, ?, 'admin', now(), now())",
					new Object[] { "admin", User.hashPassword(adminPassword) });
			AppLogger.log("Created user admin");
		}
		MessageBus.getInstance().publish(new EventMessage("ErpConfig.initTables").setProp("value", this));
	}

	protected SqlConnection db() throws SQLException {
		try {
			init();
		} catch (Exception e) {
			throw new SQLException("Database init failed: " + e.getMessage(), e);
		}
		return connection;
	}

	public String getSetting(String key) throws SQLException {
		return db().queryValue("select setting_value from base__settings where setting_key = ?", String.class, new Object[] { key });
	}

	public String getSetting(String key, String def) throws SQLException {
		String v = getSetting(key);
		return v == null ? def : v;
	}

	public int getSettingInt(String key, int def) throws SQLException {
		try {
			return Integer.parseInt(getSetting(key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public synchronized void setSetting(String key, Object value) throws SQLException {
		String v = value == null ? null : value.toString();
		Integer n = db().queryValue("select count(*) from base__settings where setting_key = ?", Integer.class, new Object[] { key });
		if (n > 0)
			connection.query("update base__settings set setting_value = ? where setting_key = ?", new Object[] { v, key });
		else
			connection.query("insert into base__settings (setting_key, setting_value) values (?, ?)", new Object[] { key, v });
	}
}
