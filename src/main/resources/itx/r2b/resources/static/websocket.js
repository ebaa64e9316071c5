/* Report2base: update listener. Server messages (e.g. "ObjectChanged:itx.r2b.model.WorkOrder")
   are logged and dispatched on document as CustomEvent 'r2b-update' with the text in detail. */
(function () {
	function session() {
		var m = document.cookie.match(/(?:^|;\s*)jtbauth=([^;]*)/);
		if (m) return decodeURIComponent(m[1]);
		return new URLSearchParams(window.location.search).get('jtbauth');
	}

	function connect() {
		var proto = window.location.protocol === 'https:' ? 'wss:' : 'ws:';
		var ws = new WebSocket(proto + '//' + window.location.host + '/ws/updatelistener.do');
		ws.onopen = function () {
			var s = session();
			if (s) ws.send('jtbauth:' + s);
		};
		ws.onmessage = function (e) {
			console.log('r2b-update: ' + e.data);
			document.dispatchEvent(new CustomEvent('r2b-update', { detail: e.data }));
		};
		ws.onerror = function (e) {
			console.log('r2b websocket error', e);
		};
		return ws;
	}

	window.r2bWebsocket = { connect: connect, socket: connect() };
})();
