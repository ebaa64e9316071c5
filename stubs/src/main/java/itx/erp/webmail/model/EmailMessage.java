// Stand-in for the maker's framework (itx.erp): an e-mail to send (sender, recipients, subject, HTML content).
package itx.erp.webmail.model;

import java.util.ArrayList;
import java.util.List;

public class EmailMessage {

	/** One recipient: address and display name (may be null). */
	public record Recipient(String email, String name) {
	}

	protected String fromName;
	protected String fromEmail;
	protected String subject;
	protected String textContent;
	protected List<Recipient> to = new ArrayList<>();

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** The message body; HTML. */
	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public void addTo(String email, String name) {
		to.add(new Recipient(email, name));
	}

	public List<Recipient> getTo() {
		return to;
	}
}
