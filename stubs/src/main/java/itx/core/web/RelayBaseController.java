// Stand-in for the maker's framework (itx.core.web): base of the controllers the app reaches (through the relay);
// they sign in with the jtbauth token of a web session instead of the admin session check.
package itx.core.web;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;

public class RelayBaseController extends BaseController {

	protected int listLimit = 25;

	/**
	 * True when the jtbauth parameter names a valid web session, which is then set on the request.
	 */
	public boolean checkAuthentication(WebRequest webRequest) throws Exception {
		String jtbauth = webRequest.getParameter("jtbauth");
		if (jtbauth == null || jtbauth.isEmpty())
			return false;
		WebSession s = ErpObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if (s == null)
			return false;
		webRequest.setWebSession(s);
		return true;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		if (!checkAuthentication(webRequest)) {
			webRequest.renderJsonErrorMessage("Not authenticated");
			return;
		}
		executeAction(webRequest);
	}
}
