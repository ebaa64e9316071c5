/*
 * Streams a stored file to a client holding a valid "jtbauth" token. downloadFileAction looks up
 * the DbFile record by id and resolves its path under the container's files directory. It sets
 * caching and disposition headers before copying the file bytes to the response, because headers
 * must be set before the body is written.
 */
package itx.r2b.controller.app;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.FileService;
import itx.erp.base.service.UserService;
import itx.r2b.RtobObjectContainer;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import jtbcore.exception.JTBException;
import jtbcore.util.FileUtil;

public class RtobFileController extends RelayBaseController{
	
	protected FileService fileService;
	protected UserService userService;
	
	public FileService getFileService() {
		return fileService;
	}
	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}
	
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public boolean checkAuthentication(WebRequest req) throws Exception {
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if(s != null) {
			req.setWebSession(s);
			return true;
		}
		return false;
	}
	
	public void downloadFileAction(WebRequest req) throws SQLException, JTBException, IOException {
		
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		// The full path is the files directory, a slash, then the path stored on the record.
		String p = RtobObjectContainer.getInstance().getFilesDir() + "/" + f.getPath();
		File file = new File(p);
		
		// Passing inline=true asks the browser to display the file. Otherwise it is offered as a
		// download.
		String attinline = req.getParamBool("inline")? "inline" : "attachment";
		// 30*24*3600 = 2592000 seconds. The Expires header below is set the same distance ahead,
		// converted to milliseconds.
		long expirySeconds = 30*24*3600; // 30days
		req.getResponse().setHeader("Cache-Control", "private, max-age=" + expirySeconds);
		Date d = new Date();
		d.setTime(d.getTime() + expirySeconds*1000);
		req.getResponse().setHeader("Expires", d.toGMTString());
		// Double quotes, backslashes, CR and LF in the original name become underscores, so the
		// filename stays a single quoted header value. For example, a"b.pdf becomes a_b.pdf.
		req.getResponse().setHeader("Content-Disposition", attinline + "; filename=\"" + f.getOriginalFilename().replaceAll("[\"\\\\\r\n]", "_") + "\"");			
		FileUtil.file2outputstream(file, req.getResponse().getOutputStream());
	}


}
