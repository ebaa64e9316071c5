/*
 * Backs the work order screens of the app: paged search with optional filters, reading a single
 * work order, the default form, and thumbnails for stored files. Authentication resolves the
 * "jtbauth" token through RtobObjectContainer and attaches the session to the request. The search
 * and view actions pass the caller's user id to WorkOrderService along with their arguments.
 * thumbAction streams image bytes straight to the response instead of JSON: a resized JPEG for
 * image files, or a bundled icon with long cache headers for all other files.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.FileService;
import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;
import itx.r2b.model.SimpleForm;
import itx.r2b.model.WorkOrder;
import itx.r2b.service.SimpleFormService;
import itx.r2b.service.WorkOrderService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;
import jtbcore.exception.JTBException;
import jtbcore.util.DateUtil;
import jtbcore.util.FileUtil;
import jtbcore.util.ImageUtil;

public class RtobWorkController extends RelayBaseController
{
	/**
	 * All three services are injected through the setters below and used by the actions without
	 * null checks.
	 */
	protected WorkOrderService workOrderService;
	protected SimpleFormService simpleFormService;
	protected FileService fileService;

	public WorkOrderService getWorkOrderService()
	{
		return workOrderService;
	}

	public void setWorkOrderService(WorkOrderService workOrderService)
	{
		this.workOrderService = workOrderService;
	}

	public SimpleFormService getSimpleFormService()
	{
		return simpleFormService;
	}

	public void setSimpleFormService(SimpleFormService simpleFormService)
	{
		this.simpleFormService = simpleFormService;
	}

	public FileService getFileService()
	{
		return fileService;
	}

	public void setFileService(FileService fileService)
	{
		this.fileService = fileService;
	}

	/**
	 * Checks if the user has been authenticated.
	 *
	 * @return true if the user has been authenticated, false otherwise
	 */
	@Override
	public boolean checkAuthentication(WebRequest req) throws Exception
	{
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if (s != null)
		{
			// The session is stored on the request only when the token resolves; otherwise the
			// request stays untouched and access is denied.
			req.setWebSession(s);
			return (true);
		}

		return (false);
	}

	public void searchAction(WebRequest req) throws
		SQLException,
		StreamWriteException,
		DatabindException,
		IOException,
		AuthorizationException
	{
		// Paging starts at 0 when "start" is absent, and the page size always comes from
		// listLimit.
		Integer start = req.getParamInt("start", 0);

		Map<String, Object> opts = new HashMap<>();
		opts.put("start", start);
		opts.put("pageSize", listLimit);
		opts.put("q", req.getParameter("q"));

		// Each filter is added only when its parameter is present, so an absent filter leaves no
		// key in the options map. "sd" and "ed" are stored under "startDate" and "endDate".
		if (req.hasParameter("cid"))
			opts.put("cid", req.getParamInt("cid"));

		if (req.hasParameter("uid"))
			opts.put("uid", req.getParamIntStripPrefix("uid"));

		if (req.hasParameter("sd"))
			opts.put("startDate", req.getParamDate("sd"));

		if (req.hasParameter("ed"))
			opts.put("endDate", req.getParamDate("ed"));

		if (req.hasParameter("status"))
			opts.put("status", req.getParameter("status"));

		// The caller's user id is passed alongside the filters, so the service receives it on
		// every search.
		QueryResult<WorkOrder> qrs = workOrderService.searchWork(opts, req.getUserId());

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("workOrders", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());

		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
	{
		// readWork gets both the requested id and the caller's user id.
		Integer woId = req.getParamInt("workOrderId");
		WorkOrder wo = workOrderService.readWork(woId, req.getUserId());

		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("work", wo);

		req.renderJson(r);
	}

	public void defaultWorkOrderAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
	{
		// Returns the form that readDefaultSelected yields, with no parameters taken from the
		// request.
		SimpleForm defaultForm = simpleFormService.readDefaultSelected();

		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("defaultForm", defaultForm);

		req.renderJson(r);
	}

	public void thumbAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
	{
		// A missing or non-numeric "fid" leaves id null, so the lookup is skipped and the "File
		// not found" error below is sent.
		Integer id = req.getParamInt("fid");
		DbFile f = null;

		if (id != null)
			f = fileService.readFile(id);

		if (f == null)
		{
			// nasty, we do not have a file object, render error
			Map<String, Object> r = new HashMap<>();
			// Same error shape as the message controller; this response is JSON even though a
			// successful call returns image bytes.
			r.put("error", true);
			r.put("message", "File not found");

			req.renderJson(r);
			return;
		}

		OutputStream os = req.getResponse().getOutputStream();
		// The extension is compared exactly against the lowercase strings jpg, jpeg, png and gif;
		// anything else gets the generic icon.
		String ext = FileUtil.extension(f.getOriginalFilename());

		// Non-image files get a generic file icon instead of a thumb-nail.
		if (!"jpg".equals(ext) && !"jpeg".equals(ext) && !"png".equals(ext) && !"gif".equals(ext))
		{
			// The icon is always a PNG, whatever type the stored file has.
			req.getResponse().setContentType("image/png");

			// An HTTP-style date: English day and month names, rendered in GMT.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));

			// Last-Modified is sent only when the file has an edit date.
			if (f.getEdited() != null)
				req.getResponse().setHeader("Last-Modified", format.format(f.getEdited()));

			// Expires is set 365 days ahead, matching max-age: 365 × 86,400 seconds = 31,536,000.
			req.getResponse().setHeader("Expires", format.format(DateUtil.nextDay(365)));
			req.getResponse().setHeader("Cache-Control", "max-age=31536000, immutable");


			// The icon is copied from a bundled resource; try-with-resources closes the input
			// stream, while the response output stream is left open.
			try (InputStream is = ErpConfig.getResourceAsInput("/itx/erp/resources/file-100x100.png"))
			{
				FileUtil.copy(is, os);
			}
			return;
		}

		// The image is read from the file's path on disk and resized to 100 by 100 before being
		// encoded.
		File file = new File(f.getSystemPath());
		BufferedImage img = ImageIO.read(file);
		BufferedImage img2 = ImageUtil.resize(img, 100, 100);

		// The content type is set before the bytes are written; the JPEG is encoded at quality
		// 0.7.
		req.getResponse().setContentType("image/jpg");
		ImageUtil.writeAsJpegToOutputStream(img2, .7f, os);
	}
}
