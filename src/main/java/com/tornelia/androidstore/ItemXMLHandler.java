/*
 * SAX callbacks that turn the catalogue XML into ItemMaster objects. Each element start clears one
 * shared text buffer, and characters() appends to it. Each element end trims that buffer and
 * passes it to the matching setter of the open item. An app element opens a new item at its start
 * and adds it to the list at its end.
 */
package com.tornelia.androidstore;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads the catalogue repo/info.xml: one app element per application, its child elements named after ItemMaster's fields. */
public class ItemXMLHandler extends DefaultHandler {

	private ArrayList<ItemMaster> itemsList = new ArrayList<ItemMaster>();
	private ItemMaster item;
	private StringBuilder value = new StringBuilder();

	public ArrayList<ItemMaster> getItemsList() {
		return itemsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		value.setLength(0);
		if (qName.equals("app"))
			item = new ItemMaster();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// One element's text may arrive in several chunks, so the chunks build up here until
		// endElement reads them.
		value.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = value.toString().trim();
		// Field elements outside an app element are ignored, and so is the root. So is any field
		// that comes after its app has closed.
		if (item == null)
			return;
		if (qName.equals("app")) {
			itemsList.add(item);
			// Reset so that a stray field element can't change the entry already added to the
			// list; tags not matched below are silently skipped.
			item = null;
		} else if (qName.equals("name"))
			item.setName(text);
		else if (qName.equals("path"))
			item.setPath(text);
		else if (qName.equals("ver"))
			item.setVer(text);
		else if (qName.equals("vercode"))
			item.setVercode(text);
		else if (qName.equals("apkid"))
			item.setApkid(text);
		else if (qName.equals("icon"))
			item.setIcon(text);
		else if (qName.equals("date"))
			item.setDate(text);
	}
}
