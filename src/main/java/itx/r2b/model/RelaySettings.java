/*
 * Declares three protected string fields with no accessors or behavior.
 */
package itx.r2b.model;

public class RelaySettings {

	protected String relayName;

	protected String relayAlias;

	protected String relayPassword;

}
