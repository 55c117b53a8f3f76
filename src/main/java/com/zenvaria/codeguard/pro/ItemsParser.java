/*
 * Turns an items XML document into a list of EntryHolder objects, each wrapping a PinEntry or an
 * AccountEntry. parse builds a new android.sax element tree for items/pins/pin and
 * items/accounts/account on every call. Start listeners reset the shared string fields, text
 * listeners on the child elements fill them, and end listeners copy them into a new entry appended
 * in document order. ItemsXmlWriter writes the layout read here.
 */
package com.zenvaria.codeguard.pro;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class ItemsParser extends EmptyBase {
	/**
	 * Filled from the root attributes of the last parsed document; parse returns only the items.
	 */
	String version = "";
	Integer itemCount = Integer.valueOf(0);
	List<EntryHolder> items;

	private RootElement root;
	private Element pins;
	private Element pin;
	private Element accounts;
	private Element account;

	/**
	 * Scratch values shared between the listeners of the element being parsed, meaningful only
	 * between its start and end events.
	 */
	String accountName;
	String userId;
	String password;
	String domain;
	String server;
	String accountNote;
	String pinName;
	String pinCode;
	String pinNote;

	public final List<EntryHolder> parse(String xml) {
		// The list and the tree are rebuilt so that a second call does not mix in entries or
		// listeners from an earlier document.
		items = new ArrayList<EntryHolder>();
		root = new RootElement("items");
		pins = root.getChild("pins");
		pin = pins.getChild("pin");
		accounts = root.getChild("accounts");
		account = accounts.getChild("account");

		root.setStartElementListener(new StartElementListener() {
			public final void start(Attributes attrs) {
				version = "";
				itemCount = 0;

				if (attrs.getLength() > 0) {
					// A count that is not a number leaves itemCount at 0, while a version already
					// read is kept.
					try {
						String value = attrs.getValue("version");
						if (value != null) {
							version = value;
							new StringBuilder("version=").append(version);
						}
						value = attrs.getValue("count");
						if (value != null) {
							itemCount = Integer.parseInt(value);
							new StringBuilder("itemCount=").append(itemCount);
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		});
		pins.setStartElementListener(new StartElementListener() {
			public final void start(Attributes attributes) {
			}
		});
		pin.setStartElementListener(new StartElementListener() {
			public final void start(Attributes attrs) {
				// Reset before each pin so a missing code or note child yields an empty string
				// instead of the previous pin's value.
				pinName = "";
				pinCode = "";
				pinNote = "";

				if (attrs.getLength() > 0) {
					String value = attrs.getValue("name");
					if (value != null) {
						pinName = value;
					}
				}
			}
		});
		pin.getChild("code").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String code) {
				pinCode = code;
			}
		});
		pin.getChild("note").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String note) {
				pinNote = note;
			}
		});
		pin.setEndElementListener(new EndElementListener() {
			@Override
			public final void end() {
				EntryHolder entry = new EntryHolder();
				PinEntry item = new PinEntry();

				item.title.value = pinName;
				item.code.value = pinCode;
				item.note.value = pinNote;
				entry.entry = item;
				items.add(entry);
			}
		});

		pins.setEndElementListener(new EndElementListener() {
			@Override
			public final void end() {
			}
		});

		accounts.setStartElementListener(new StartElementListener() {
			public final void start(Attributes attributes) {
			}
		});
		account.setStartElementListener(new StartElementListener() {
			public final void start(Attributes attrs) {
				accountName = "";
				userId = "";
				password = "";
				domain = "";
				server = "";
				accountNote = "";

				if (attrs.getLength() > 0) {
					String value = attrs.getValue("name");
					if (value != null) {
						accountName = value;
					}
				}
			}
		});
		account.getChild("userid").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String body) {
				userId = body;
			}
		});
		account.getChild("password").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String body) {
				password = body;

			}
		});
		account.getChild("domain").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String body) {
				domain = body;
			}
		});
		account.getChild("server").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String body) {
				server = body;
			}
		});
		account.getChild("note").setEndTextElementListener(new EndTextElementListener() {
			public final void end(String body) {
				accountNote = body;
			}
		});
		account.setEndElementListener(new EndElementListener() {
			public final void end() {
				EntryHolder entry = new EntryHolder();
				AccountEntry item = new AccountEntry();

				// Account children land in differently named fields: domain into website, server
				// into notes and note into securityQuestion, the inverse of ItemsXmlWriter.
				item.title.value = accountName;
				item.login.value = userId;
				item.password.value = password;
				item.website.value = domain;
				item.notes.value = server;
				item.securityQuestion.value = accountNote;
				entry.entry = item;
				items.add(entry);
			}
		});

		accounts.setEndElementListener(new EndElementListener() {
			public final void end() {
			}
		});

		root.setEndElementListener(new EndElementListener() {
			public final void end() {
			}
		});

		// Any parse failure, malformed XML included, surfaces as an unchecked RuntimeException
		// wrapping the cause.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return items;
	}
}
