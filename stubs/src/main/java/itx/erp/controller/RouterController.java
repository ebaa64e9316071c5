// Stand-in for the maker's framework (itx.erp): the one servlet of the web server. Serves the index page and the
// static files, and hands /<route>/<action>.do requests to the controller bean of that route.
package itx.erp.controller;

import itx.core.web.BaseController;
import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.ScriptTag;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jtbcore.event.EventMessage;
import jtbcore.event.LookupChain;
import jtbcore.event.MessageBus;

public class RouterController extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		if (path == null)
			path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.isEmpty())
			path = "/";

		WebRequest webRequest = null;
		try {
			if (path.equals("/")) {
				renderIndex(response);
				return;
			}
			if (path.startsWith("/static/")) {
				serveStatic(path, response);
				return;
			}
			if (!path.endsWith(".do")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			webRequest = new WebRequest(request, response);
			String name = path.substring(1, path.length() - 3);
			ErpObjectContainer oc = ErpObjectContainer.getInstance();
			Object bean = oc.getRouteBean(name);
			String action = "index";
			if (bean == null && name.lastIndexOf('/') > 0) {
				action = name.substring(name.lastIndexOf('/') + 1);
				name = name.substring(0, name.lastIndexOf('/'));
				bean = oc.getRouteBean(name);
			}
			if (!(bean instanceof BaseController)) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				webRequest.renderJsonErrorMessage("Unknown route: " + path);
				return;
			}
			webRequest.setAction(action);
			BaseController controller = (BaseController) bean;
			if (!(controller instanceof RelayBaseController) && webRequest.getWebSession() == null) {
				webRequest.renderJsonErrorMessage("Not authenticated");
				return;
			}
			controller.handleRequest(webRequest);
		} catch (Exception e) {
			e.printStackTrace();
			if (response.isCommitted())
				return;
			Throwable root = e;
			while (root.getCause() != null && root.getCause() != root)
				root = root.getCause();
			String message = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
			response.reset();
			if (webRequest == null)
				webRequest = new WebRequest(request, response);
			webRequest.renderJsonErrorMessage(message);
		}
	}

	@SuppressWarnings("unchecked")
	protected void renderIndex(HttpServletResponse response) throws IOException {
		String title = "r2b";
		Object suffix = LookupChain.getInstance().lookup("titlebar-title-suffix", null);
		if (suffix != null && !suffix.toString().isEmpty())
			title += " - " + suffix;

		List<String> sheets = new ArrayList<>();
		MessageBus.getInstance().publish(new EventMessage("css-index-page").setProp("value", sheets));
		List<ScriptTag> scripts = new ArrayList<>();
		MessageBus.getInstance().publish(new EventMessage("javascript-index-page").setProp("value", scripts));

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
		html.append("<title>").append(escape(title)).append("</title>\n");
		for (String href : sheets)
			html.append("<link rel=\"stylesheet\" href=\"").append(escape(href)).append("\">\n");
		for (ScriptTag tag : scripts)
			html.append("<script src=\"").append(escape(tag.getSrc())).append("\"></script>\n");
		html.append("</head>\n<body>\n</body>\n</html>\n");

		byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
		response.setContentType("text/html; charset=UTF-8");
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
	}

	protected void serveStatic(String path, HttpServletResponse response) throws Exception {
		if (path.contains("..")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (InputStream in = ErpObjectContainer.getInstance().getAppConfig().getInputStream(path)) {
			if (in == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String type = getServletContext().getMimeType(path);
			response.setContentType(type != null ? type : "application/octet-stream");
			OutputStream out = response.getOutputStream();
			in.transferTo(out);
		}
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
