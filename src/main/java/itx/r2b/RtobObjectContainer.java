/*
 * Provides the application's object container: a lazily created singleton that loads two bean
 * definition resources and then runs autostart. It also resolves the data directory and caches it
 * in dataDir. Candidates are tried in a fixed order: the cached value, hosted mode, service mode,
 * the datadir system property, then the user's home directory.
 */
package itx.r2b;

import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;
import itx.erp.helper.MyResourceLoader;
import itx.r2b.conf.RtobConf;

import java.io.File;
import java.io.InputStream;

import jtbcore.container.ObjectContainer;
import jtbcore.exception.ContainerException;
import jtbcore.exception.FileException;
import jtbcore.util.AppLogger;

public class RtobObjectContainer extends ErpObjectContainer {

	public RtobConf getRtobConf() {
		return RtobConf.getInstance();
	}
	
	public boolean isHosted() {
		return HOSTED;
	}
	
	
	/**
	 * The first matching branch wins and stores its path in dataDir, so later calls skip every
	 * filesystem check. The hosted, datadir-property and home-directory branches throw
	 * FileException when creation fails; the service branch does not check its final mkdir.
	 */
	public String getDataDir() throws FileException {
		if(dataDir!=null) {
			return dataDir;
		}
		
		if(isHosted()) {
			String p = CONTEXT_PATH;
			// substring(1) drops the leading character of the context path, e.g. "/acme" becomes
			// "acme" under the hosted root; an empty path would throw
			// StringIndexOutOfBoundsException here.
			File f = new File("/var/r2b/" + p.substring(1));
			if(!f.exists() && !f.mkdirs())
				throw new FileException("Unable to create data dir: " + f.getPath());
			dataDir = f.getPath();
			return dataDir;
		}
		
		if(ErpConfig.runsAsWinService()) {
			File f = new File("C:\\ProgramData\\");
			if(f.exists()) {
				f = new File("C:\\ProgramData\\report2base");
				if(!f.exists()) {
					// mkdir reports failure by returning false rather than throwing, so f usually
					// stays non-null; the exists check below catches that case and falls back to
					// the second location.
					try{ 
						f.mkdir(); 
					}catch(Exception ex) {
						f = null;
						ex.printStackTrace();
					}
				}
			}
			if(f==null || !f.exists()) {
				f = new File("C:\\report2base");
				if(!f.exists()) {
					f.mkdir();
				}
			}
			dataDir = f.getAbsolutePath();
			AppLogger.log("Datadir: " + dataDir);
			return dataDir;
		}
		
		// Values of five characters or fewer are ignored, and resolution falls through to the
		// home-directory logic.
		if(System.getProperty("datadir") != null && 
				System.getProperty("datadir").length() > 5) {
			File f = new File(System.getProperty("datadir"));
			if(!f.exists()) {
				if(!f.mkdirs()) {
					throw new FileException("Unable to create data dir: " + System.getProperty("datadir"));
				}
			}
			// An existing but read-only directory is rejected here instead of failing on the first
			// write.
			if(!f.canWrite()) {
				throw new FileException("datadir not writable: " + System.getProperty("datadir"));
			}
			dataDir = f.getAbsolutePath();
			AppLogger.log("Datadir: " + dataDir);
			return dataDir;
		}
		
		String userHome = System.getProperty("user.home");
		

		if(userHome==null) {
			// Without a user.home property, the current working directory stands in as the home.
			userHome = new File(".").getAbsolutePath();
		}
		File docs = new File(userHome + "/Documents");
		if(docs.exists()) {
			String p = docs.getAbsolutePath() + "/report2base";
			File f = new File(p);
			if(!f.exists()) {
				// mkdir creates only the last path element, so this relies on the parent directory
				// already existing.
				if(!f.mkdir()) {
					throw new FileException("Unable to create data dir");
				}
			}
			dataDir = f.getAbsolutePath();
		}
		else {
			File f = new File(userHome+ "/report2base");
			if(!f.exists()) {
				if(!f.mkdir()) {
					throw new FileException("Unable to create data dir");
				}
			}
			dataDir = f.getAbsolutePath();
		}
		
		AppLogger.log("Datadir: " + dataDir);
		return dataDir;
	}
	
	
	/**
	 * The instance is assigned before either parse, so if parsing fails it stays non-null and
	 * later calls return it without retrying. Core beans are parsed before the module's own, and
	 * autostart runs only after both. An autostart failure is only printed, so the instance is
	 * still returned.
	 */
	public static RtobObjectContainer getInstance() {
		if(ObjectContainer.instance==null) {
			ObjectContainer.instance = new RtobObjectContainer();
			MyResourceLoader mrl = new MyResourceLoader();
			try(InputStream is = mrl.getResource("/itx/erp/base/conf/beans.xml")){
				instance.parseXml(is);
			}
			catch(Exception ex) { throw new RuntimeException(ex); }

			try(InputStream is = RtobObjectContainer.class.getResourceAsStream("/itx/r2b/conf/beans.xml")){
				instance.parseXml(is);
			}
			catch(Exception ex) { throw new RuntimeException(ex); }

			try {
				instance.doAutostart();
			} catch (ContainerException e) {
				e.printStackTrace();
			}
		}
		return (RtobObjectContainer) ObjectContainer.instance;
	}
	
}
