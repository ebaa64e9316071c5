// Stand-in for the maker's framework (itx.core.web): base of the web controllers; runs the action method that the
// request names and checks for admin rights.
package itx.core.web;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jtbcore.exception.AuthorizationException;

public abstract class BaseController {

	public abstract void handleRequest(WebRequest webRequest) throws Exception;

	/**
	 * Calls the public method {@code <action>Action(WebRequest)} of this controller; the action is "index" when the
	 * request names none.
	 */
	public void executeAction(WebRequest webRequest) throws Exception {
		String action = webRequest.getAction();
		if (action == null || action.isEmpty())
			action = "index";
		Method m = null;
		if (action.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			try {
				m = getClass().getMethod(action + "Action", WebRequest.class);
			} catch (NoSuchMethodException e) {
				m = null;
			}
		}
		if (m == null)
			throw new IllegalArgumentException("Unknown action: " + action);
		try {
			m.invoke(this, webRequest);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw e;
		}
	}

	/**
	 * Throws AuthorizationException unless the signed-in user of the request is an admin.
	 */
	public void checkAdmin(WebRequest webRequest) throws Exception {
		Integer userId = webRequest.getUserId();
		if (userId == null)
			throw new AuthorizationException("Not authenticated");
		User user = ErpObjectContainer.getInstance().getUserService().readUser(userId);
		if (user == null || !user.isAdmin())
			throw new AuthorizationException("Admin rights required");
	}
}
