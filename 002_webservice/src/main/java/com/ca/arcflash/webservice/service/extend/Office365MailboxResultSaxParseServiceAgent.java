/*
 * Collects the tool's status, message and mailboxes as a SAX parser feeds it events in document
 * order; one text buffer, cleared at each start and end tag, holds an element's characters until
 * its end tag, and the getters are read once parsing ends.
 */
package com.ca.arcflash.webservice.service.extend;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.ca.arcflash.webservice.data.backup.extend.Mailbox;

/**
 * Reads the Office 365 tool's result from its standard output:
 * <pre>
 * &lt;Result&gt;
 *   &lt;Status&gt;Success|Failure|UnhandledError&lt;/Status&gt;
 *   &lt;Message&gt;...&lt;/Message&gt;
 *   &lt;Mailboxes&gt;
 *     &lt;Mailbox&gt;&lt;EmailAddress&gt;...&lt;/EmailAddress&gt;&lt;DisplayName&gt;...&lt;/DisplayName&gt;&lt;/Mailbox&gt;
 *   &lt;/Mailboxes&gt;
 * &lt;/Result&gt;
 * </pre>
 * A missing status or message stays null.
 */
public class Office365MailboxResultSaxParseServiceAgent extends DefaultHandler {
	private String status;
	private String message;
	private final List<Mailbox> mailboxes = new ArrayList<Mailbox>();
	private Mailbox mailbox;
	/**
	 * The parser may split an element's text over several characters calls, so the pieces are
	 * joined here and read only at the end tag.
	 */
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing here drops any text that came before a child element, so a parent's value never
		// carries it.
		text.setLength(0);
		if ("Mailbox".equals(qName)) {
			mailbox = new Mailbox();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		if ("Status".equals(qName)) {
			status = value;
		} else if ("Message".equals(qName)) {
			message = value;
		} else if (mailbox != null && "EmailAddress".equals(qName)) {
			mailbox.setEmailAddress(value);
		} else if (mailbox != null && "DisplayName".equals(qName)) {
			mailbox.setAccountDisplayName(value);
		} else if (mailbox != null && "Mailbox".equals(qName)) {
			mailboxes.add(mailbox);
			mailbox = null;
		}
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/** The mailboxes in the tool's order; empty when it listed none. */
	public List<Mailbox> getMailboxes() {
		return mailboxes;
	}
}
