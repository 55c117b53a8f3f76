/*
 * Serializes a list of EntryHolder objects into the items XML document that ItemsParser reads. The
 * list is walked twice, first writing every pin inside a pins element and then every account
 * inside an accounts element, so pins come before accounts in the output whatever their order in
 * the list. Line separator text between tags puts one element per line.
 */
package com.zenvaria.codeguard.pro;

import android.util.Xml;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class ItemsXmlWriter extends EmptyBase {
	/*
	 * Class to write XML. In this case, we create an XML string based on the
	 * data managed by the passed list.
	 */
	public static String toXml(List<EntryHolder> items) {
		String lineSeparator = CgApplication.getInstance().lineSeparator;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		PinEntry pinEntry;
		AccountEntry accountEntry;

		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			serializer.text(lineSeparator);
			serializer.startTag("", "items");
			serializer.attribute("", "version", "1");
			// count is the full list size, which includes entries of any type that neither loop
			// writes.
			serializer.attribute("", "count", String.valueOf(items.size()));
			serializer.text(lineSeparator);

			serializer.startTag("", "pins");
			serializer.text(lineSeparator);
			for (EntryHolder entry : items) {
				if (entry.entry.type == BaseEntry.TYPE_PIN) {
					pinEntry = (PinEntry) entry.entry;
					serializer.startTag("", "pin");
					serializer.attribute("", "name", pinEntry.title.value);
					serializer.text(lineSeparator);
					serializer.startTag("", "code");
					serializer.text(pinEntry.code.value);
					serializer.endTag("", "code");
					serializer.text(lineSeparator);
					serializer.startTag("", "note");
					serializer.text(pinEntry.note.value);
					serializer.endTag("", "note");
					serializer.text(lineSeparator);
					serializer.endTag("", "pin");
					serializer.text(lineSeparator);
				}
			}
			serializer.endTag("", "pins");
			serializer.text(lineSeparator);

			serializer.startTag("", "accounts");
			serializer.text(lineSeparator);
			for (EntryHolder entry : items) {
				// Entries of type 2 are cast to AccountEntry; a mismatched object throws
				// ClassCastException, which the catch below wraps like any other failure.
				if (entry.entry.type == 2L) {
					accountEntry = (AccountEntry) entry.entry;
					serializer.startTag("", "account");
					serializer.attribute("", "name", accountEntry.title.value);
					serializer.text(lineSeparator);
					serializer.startTag("", "userid");
					serializer.text(accountEntry.login.value);
					serializer.endTag("", "userid");
					serializer.text(lineSeparator);
					serializer.startTag("", "password");
					serializer.text(accountEntry.password.value);
					serializer.endTag("", "password");
					serializer.text(lineSeparator);
					// website, notes and securityQuestion are written as domain, server and note,
					// the names ItemsParser maps back to those fields.
					serializer.startTag("", "domain");
					serializer.text(accountEntry.website.value);
					serializer.endTag("", "domain");
					serializer.text(lineSeparator);
					serializer.startTag("", "server");
					serializer.text(accountEntry.notes.value);
					serializer.endTag("", "server");
					serializer.text(lineSeparator);
					serializer.startTag("", "note");
					serializer.text(accountEntry.securityQuestion.value);
					serializer.endTag("", "note");
					serializer.text(lineSeparator);
					serializer.endTag("", "account");
					serializer.text(lineSeparator);
				}
			}
			serializer.endTag("", "accounts");
			serializer.text(lineSeparator);

			serializer.endTag("", "items");
			serializer.text(lineSeparator);
			serializer.endDocument();
			serializer.text(lineSeparator);
		} catch (Exception e) {
			new StringBuilder("XML writer exception: ").append(e.getMessage());
			// Serializer errors reach the caller unchecked, so a failure yields no partial string.
			throw new RuntimeException(e);
		}

		return stringWriter.toString();
	}
}
