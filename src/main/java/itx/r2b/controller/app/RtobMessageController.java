/*
 * Routes each incoming app message to the handler object that owns it, using the request's
 * "message" parameter to choose among the customer, work order, work hour and feedback handlers.
 * Before an action runs, checkAuthentication resolves the "jtbauth" token through the shared
 * RtobObjectContainer and stores the session on the request. A handler that matches writes its own
 * JSON response and returns. Unknown messages and any exception thrown by a handler end in one
 * error response shaped {"error": true, "message": ...}.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.WebSession;
import itx.r2b.RtobObjectContainer;
import itx.r2b.controller.app.message.CustomerMessages;
import itx.r2b.controller.app.message.WorkFeedbackMessages;
import itx.r2b.controller.app.message.WorkHourMessages;
import itx.r2b.controller.app.message.WorkOrderMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RtobMessageController extends RelayBaseController
{
	/**
	 * Handlers are supplied through the setters below; if one is still null when its message
	 * arrives, the resulting exception is caught in indexAction and returned as an error response.
	 */
	protected CustomerMessages customerMessages;
	protected WorkOrderMessages workOrderMessages;
	protected WorkHourMessages workHourMessages;
	protected WorkFeedbackMessages workFeedbackMessages;

	public CustomerMessages getCustomerMessages()
	{
		return customerMessages;
	}

	public void setCustomerMessages(CustomerMessages customerMessages)
	{
		this.customerMessages = customerMessages;
	}

	public WorkOrderMessages getWorkOrderMessages()
	{
		return workOrderMessages;
	}

	public void setWorkOrderMessages(WorkOrderMessages workOrderMessages)
	{
		this.workOrderMessages = workOrderMessages;
	}

	public WorkHourMessages getWorkHourMessages()
	{
		return workHourMessages;
	}

	public void setWorkHourMessages(WorkHourMessages workHourMessages)
	{
		this.workHourMessages = workHourMessages;
	}

	public WorkFeedbackMessages getWorkFeedbackMessages()
	{
		return workFeedbackMessages;
	}

	public void setWorkFeedbackMessages(WorkFeedbackMessages workFeedbackMessages)
	{
		this.workFeedbackMessages = workFeedbackMessages;
	}

	/**
	 * Checks if the user has been authenticated.
	 *
	 * @return true if the user has been authenticated, false otherwise
	 */
	@Override
	public boolean checkAuthentication(WebRequest req) throws Exception
	{
		// The session token is read from a request parameter and looked up through the singleton
		// container rather than an injected service.
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if (s != null)
		{
			// The session is stored on the request only when the lookup succeeds; a null session
			// leaves the request unchanged and denies access.
			req.setWebSession(s);
			return (true);
		}

		return (false);
	}

	/**
	 * Default entry action for this controller.
	 *
	 * @param req The current web request container
	 */
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException
	{
		String msg = req.getParameter("message");
		String error = "Unknown error, action not handled";

		try
		{
			// The constant is on the left, so a missing "message" parameter (null) matches nothing
			// and ends as "Unknown message received: null".
			if ("validateCustomer".equals(msg))
			{
				customerMessages.validateCustomerAction(req);
				// Each handler renders its own response, so returning here keeps the error JSON
				// below from being written as well.
				return;
			}
			if ("saveCustomer".equals(msg))
			{
				customerMessages.saveAction(req);
				return;
			}
			if ("deleteCustomer".equals(msg))
			{
				customerMessages.deleteAction(req);
				return;
			}
			if ("saveWork".equals(msg))
			{
				workOrderMessages.saveAction(req);
				return;
			}
			if ("deleteWork".equals(msg))
			{
				workOrderMessages.deleteAction(req);
				return;
			}
			if ("saveHour".equals(msg))
			{
				workHourMessages.saveAction(req);
				return;
			}
			if ("deleteHour".equals(msg))
			{
				workHourMessages.deleteAction(req);
				return;
			}
			if ("saveFeedback".equals(msg))
			{
				workFeedbackMessages.saveAction(req);
				return;
			}
			if ("deleteFeedback".equals(msg))
			{
				workFeedbackMessages.deleteAction(req);
				return;
			}
			error = "Unknown message received: " + msg;
		}
		catch (Exception ex)
		{
			// Any exception from a handler, checked or not, is printed to standard error and
			// turned into an error message instead of propagating.
			ex.printStackTrace();
			error = "Error: " + ex.getMessage();
		}

		// The same error shape serves both the unknown-message case and the exception case.
		Map<String, Object> r = new HashMap<>();
		r.put("error", true);
		r.put("message", error);
		req.renderJson(r);
	}
}
