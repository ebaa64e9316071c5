// Stand-in for the maker's framework (itx.erp): a script element of the index page, by its source URL.
package itx.erp.base.model;

public class ScriptTag {

	protected String src;

	public ScriptTag(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
