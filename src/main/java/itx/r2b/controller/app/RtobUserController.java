/*
 * Serves a paged user search to clients that present a valid "jtbauth" session token, with the
 * session and user services injected through setters. checkAuthentication only checks that the
 * token resolves to a session and does not store that session on the request. searchAction turns
 * the request parameters into an options map, passes it to the user service and returns the
 * matching users with the paging values from the query result.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.JTBException;

public class RtobUserController extends RelayBaseController
{

	protected WebSessionService webSessionService;
	protected UserService userService;

	public WebSessionService getWebSessionService()
	{
		return webSessionService;
	}

	public void setWebSessionService(WebSessionService webSessionService)
	{
		this.webSessionService = webSessionService;
	}

	public UserService getUserService()
	{
		return userService;
	}

	public void setUserService(UserService userService)
	{
		this.userService = userService;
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
		// Uses the injected session service; a null result from readSession denies access.
		WebSession s = webSessionService.readSession(jtbauth);
		if (s != null)
		{
			return (true);
		}

		return (false);
	}

	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException
	{
		// A missing "start" parameter defaults to 0, the first page.
		Integer start = req.getParamInt("start", 0);

		Map<String, Object> opts = new HashMap<>();
		opts.put("start", start);
		// The page size comes from the inherited listLimit, not from the request.
		opts.put("pageSize", listLimit);
		// "q" is passed on as is and is null when the parameter is absent.
		opts.put("q", req.getParameter("q"));

		QueryResult<User> qrs = userService.searchUsers(opts);

		// The paging values in the response are taken from the query result, so the client sees
		// what the service actually applied.
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("users", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());

		req.renderJson(result);
	}
}
