/*
 * Adds RTOB front-end pieces. Two subscribers append three scripts and one stylesheet to the lists
 * carried by the index-page messages. Two lookups supply resource streams from the RTOB class path
 * and a titlebar suffix taken from the relay alias.
 */
package itx.r2b.hooks;

import itx.erp.base.model.ScriptTag;
import itx.r2b.StartRtob;
import itx.r2b.conf.RtobConf;

import java.io.InputStream;
import java.util.List;

import jtbcore.event.EventMessage;
import jtbcore.event.LookupChain;
import jtbcore.event.MessageBus;

public class HtmlHook {

	public void register() {

		MessageBus.getInstance().subscribe(msg -> {
			if (!("javascript-index-page".equals(msg.getMessage())))
				return;
			List<ScriptTag> scripts = (List<ScriptTag>) msg.getProp("value");
			scripts.add(new ScriptTag("/static/rtob.js"));
			scripts.add(new ScriptTag("/static/misc.js"));
			scripts.add(new ScriptTag("/static/websocket.js"));
		});

		MessageBus.getInstance().subscribe(msg -> {
			if (!"css-index-page".equals(msg.getMessage()))
				return;
			List<String> sheets = (List<String>) msg.getProp("value");
			sheets.add("/static/css/rtob.css");
		});

		LookupChain.getInstance().addLookup("ErpConfig.getInputStream", url -> {
			// Four locations are tried in order, and the first non-null stream wins. Paths without
			// a leading slash resolve relative to StartRtob's package. If none is found, the
			// lookup returns null.
			InputStream is = null;
			if (is == null)
				is = StartRtob.class.getResourceAsStream("/itx/r2b/resources" + url);
			if (is == null)
				is = StartRtob.class.getResourceAsStream("/itx/r2b/resources/" + url);
			if (is == null)
				is = StartRtob.class.getResourceAsStream("./resources" + url);
			if (is == null)
				is = StartRtob.class.getResourceAsStream("./resources/" + url);
			return is;
		});
		LookupChain.getInstance().addLookup("titlebar-title-suffix", key -> {
			try {
				return RtobConf.getInstance().getRelayAlias();
			} catch (Exception e) {
				// Any configuration error gives null rather than a suffix.
				return null;
			}
		});
	}

}
