/* Report2base: small formatting helpers. */
window.rtob = window.rtob || {};

(function (rtob) {
	function pad(n) { return (n < 10 ? '0' : '') + n; }

	/** Accepts a Date or the server's 'yyyy-MM-dd HH:mm:ss' text; gives 'dd-MM-yyyy' (with ' HH:mm' if withTime). */
	function formatDate(v, withTime) {
		if (v === null || v === undefined || v === '') return '';
		var d = v instanceof Date ? v : new Date(String(v).replace(' ', 'T'));
		if (isNaN(d.getTime())) return String(v);
		var s = pad(d.getDate()) + '-' + pad(d.getMonth() + 1) + '-' + d.getFullYear();
		if (withTime) s += ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes());
		return s;
	}

	/** Accepts a number or text such as '12,50' or '12.5'; gives '€ 12,50'. */
	function formatMoney(v) {
		if (v === null || v === undefined || v === '') return '';
		var n = typeof v === 'number' ? v : parseFloat(String(v).replace(',', '.'));
		if (isNaN(n)) return String(v);
		return '\u20ac ' + n.toFixed(2).replace('.', ',');
	}

	rtob.misc = { formatDate: formatDate, formatMoney: formatMoney };
})(window.rtob);
