/* Report2base: shared namespace for the admin pages. */
window.rtob = window.rtob || {};

(function (rtob) {
	/** The session token: the jtbauth cookie, else the jtbauth query parameter of the page. */
	rtob.jtbauth = function () {
		var m = document.cookie.match(/(?:^|;\s*)jtbauth=([^;]*)/);
		if (m) return decodeURIComponent(m[1]);
		return new URLSearchParams(window.location.search).get('jtbauth');
	};

	/**
	 * Calls <action>Action of the controller at route, e.g. rtob.call('work/list', 'index', {pageNo: 0}).
	 * Object and array values are sent as JSON text. Resolves with the parsed JSON answer.
	 */
	rtob.call = function (route, action, params) {
		var body = new URLSearchParams();
		var p = params || {};
		Object.keys(p).forEach(function (k) {
			var v = p[k];
			if (v === null || v === undefined) return;
			body.append(k, typeof v === 'object' ? JSON.stringify(v) : String(v));
		});
		var auth = rtob.jtbauth();
		if (auth && !body.has('jtbauth')) body.append('jtbauth', auth);
		return fetch('/' + route + '/' + (action || 'index') + '.do', {
			method: 'POST',
			credentials: 'same-origin',
			body: body
		}).then(function (res) { return res.json(); });
	};
})(window.rtob);
