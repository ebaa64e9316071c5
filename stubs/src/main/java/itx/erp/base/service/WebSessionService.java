// Stand-in for the maker's framework (itx.erp): sign-in sessions (base__web_session) identified by a random cookie value (jtbauth).
package itx.erp.base.service;

import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import jtbcore.db.common.SqlConnection;
import jtbcore.model.BaseStringMap;
import jtbcore.service.ServiceBase;

public class WebSessionService extends ServiceBase {

	public WebSession createSession(User user, int seconds) throws SQLException {
		return createSession(user, seconds, null);
	}

	/** A new session of the user that expires after the given number of seconds. */
	public WebSession createSession(User user, int seconds, String description) throws SQLException {
		if (user == null || user.getUserId() == null)
			throw new IllegalArgumentException("A session needs a stored user");
		Date now = new Date();
		connection.query("delete from base__web_session where expires <= ?", new Object[] { now });
		WebSession ws = new WebSession();
		BaseStringMap bsm = ws.getBaseStringMap();
		bsm.setProperty("user_id", user.getUserId());
		bsm.setProperty("cookie_value", UUID.randomUUID().toString().replace("-", ""));
		bsm.setProperty("description", description);
		bsm.setProperty("expires", new Date(now.getTime() + seconds * 1000L));
		connection.save("base__web_session", "web_session_id", ws);
		bsm.setProperty("username", user.getUsername());
		return ws;
	}

	/** The unexpired session with this cookie value, else null. */
	public WebSession readSession(String jtbauth) throws SQLException {
		if (jtbauth == null || jtbauth.isBlank())
			return null;
		return read("ws.cookie_value = ?", jtbauth.trim());
	}

	/** The unexpired session with this id, else null. */
	public WebSession readSessionById(Integer id) throws SQLException {
		if (id == null)
			return null;
		return read("ws.web_session_id = ?", id);
	}

	protected WebSession read(String condition, Object key) throws SQLException {
		BaseStringMap bsm = connection.queryBsm("select ws.*, u.username from base__web_session ws join base__user u on (u.user_id = ws.user_id) where "
				+ condition + " and ws.expires > ?", new Object[] { key, new Date() });
		return bsm == null ? null : SqlConnection.toObject(WebSession.class, bsm);
	}

	public void destroySession(WebSession s) throws SQLException {
		if (s == null || s.getWebSessionId() == null)
			return;
		connection.query("delete from base__web_session where web_session_id = ?", new Object[] { s.getWebSessionId() });
	}
}
