// Stand-in for the maker's framework (itx.erp): the application's bean container with its data, files and temp folders.
package itx.erp;

import itx.erp.base.service.ActivityService;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.helper.ErpConfig;

import java.io.File;
import java.io.IOException;

import jtbcore.container.ObjectContainer;
import jtbcore.db.common.SqlConnection;
import jtbcore.exception.ContainerException;
import jtbcore.exception.FileException;

import org.apache.commons.io.FileUtils;

public class ErpObjectContainer extends ObjectContainer {

	/** hosted multi-tenant mode */
	public static boolean HOSTED = false;
	public static boolean RTOB_ENABLED = false;
	/** web context path, like "/acme" when hosted */
	public static String CONTEXT_PATH = "";

	protected String dataDir;

	public static ErpObjectContainer getInstance() {
		return (ErpObjectContainer) instance;
	}

	public String getDataDir() throws FileException {
		if (dataDir == null) {
			dataDir = System.getProperty("user.home") + "/report2base";
			new File(dataDir).mkdirs();
		}
		return dataDir;
	}

	protected String subDir(String name) throws FileException {
		File f = new File(getDataDir(), name);
		if (!f.exists() && !f.mkdirs())
			throw new FileException("Unable to create " + f);
		return f.getAbsolutePath();
	}

	public String getFilesDir() throws FileException {
		return subDir("files");
	}

	public String getTempDir() throws FileException {
		return subDir("temp");
	}

	public String getTempFile(String name) throws FileException {
		return getTempDir() + File.separator + name;
	}

	/**
	 * Empties the temp folder.
	 */
	public void cleanTemp() throws ContainerException {
		try {
			FileUtils.cleanDirectory(new File(getTempDir()));
		} catch (IOException | FileException e) {
			throw new ContainerException("Unable to clean temp dir", e);
		}
	}

	public ErpConfig getAppConfig() throws ContainerException {
		return (ErpConfig) getBean("appConfig");
	}

	public ActivityService getActivityService() throws ContainerException {
		return (ActivityService) getBean("activityService");
	}

	public WebSessionService getWebSessionService() throws ContainerException {
		return (WebSessionService) getBean("webSessionService");
	}

	public UserService getUserService() throws ContainerException {
		return (UserService) getBean("userService");
	}

	public SqlConnection getSqlConnection() throws ContainerException {
		return (SqlConnection) getBean("connection");
	}
}
