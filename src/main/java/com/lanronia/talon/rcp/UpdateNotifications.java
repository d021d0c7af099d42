/*
 * Decides, for four welcome-page links, whether to append a marker image to the intro page. update
 * records the parent element in a shared static field, then setUpIcon runs once per link: it
 * compares the date stored in the API preference store with the date scraped from the live page,
 * overwrites the stored date, and calls addIcon unless the dates match and the link's visited flag
 * is set.
 */
package com.lanronia.talon.rcp;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Also the welcome page's content provider: the page's contentProvider element hands its parent
 * element to update.
 */
public class UpdateNotifications implements IIntroXHTMLContentProvider {

	/**
	 * Holds the element from the most recent update call; addIcon appends to it, so update
	 * must run before any icon is set up.
	 */
	private static Element iconParent;
	
	/**
	 * An exception from one setUpIcon call stops the remaining links but keeps the icons already
	 * appended.
	 */
	public static void update(Element parent) throws Exception {
		iconParent = parent;
		
		setUpIcon(ETMessages.ETRCPLevelUpURL, "levelup-duck-fullmode-updated", ETMessages.ETRCPLevelupVisited);
		setUpIcon(ETMessages.ETRCPResourceURL, "resource-duck-fullmode-updated", ETMessages.ETRCPResourceVisited);
		setUpIcon(ETMessages.ETRCPFreeToolsURL, "freetools-duck-fullmode-updated", ETMessages.ETRCPFreetoolsVisited);
		setUpIcon(ETMessages.ETRCPCommunityURL, "community-duck-fullmode-updated", ETMessages.ETRCPCommunityVisited);
	}
	
	/**
	 * Failures are printed rather than thrown, so the page still renders, possibly with only some
	 * of the icons.
	 */
	public void createContent(String id, Element parent) {
		try {
			update(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init(IIntroContentProviderSite site) {
	}

	public void createContent(String id, PrintWriter out) {
	}

	public void createContent(String id, Composite parent, FormToolkit toolkit) {
	}

	public void dispose() {
	}

	private static void setUpIcon(String url, String idToAdd, String isVisitedKey) throws Exception {
		int compareDates;
		IPreferenceStore apiPreferenceStore = PrefUtil.getAPIPreferenceStore();
		String storedValue = apiPreferenceStore.getString("date-"+idToAdd);
		// With no stored date yet the result is forced to 0, so on a first run the icon shows only
		// if the visited flag is empty.
		if(storedValue.length() == 0) {
			compareDates = 0;
			Date dateFromWebResponse = ContentScraper.getDateFromWebResponse(url);
			if(dateFromWebResponse != null) {
				Calendar newCal = Calendar.getInstance();
				newCal.setTime(dateFromWebResponse);
				// Keeps only year, month and day as unpadded numbers, adding 1 because Calendar
				// months start at 0: a page date of July 10, 2016 is stored as 2016-7-10.
				apiPreferenceStore.putValue("date-"+idToAdd, ""+newCal.get(Calendar.YEAR)+"-"+(newCal.get(Calendar.MONTH)+1)+"-"+newCal.get(Calendar.DATE));
				PrefUtil.saveAPIPrefs();
			}
		} else {
			Date storedDate = convertToDate(storedValue);
			Date dateFromWebResponse = ContentScraper.getDateFromWebResponse(url);
			if(dateFromWebResponse != null) {
				Calendar newCal = Calendar.getInstance();
				newCal.setTime(dateFromWebResponse);
				apiPreferenceStore.putValue("date-"+idToAdd, ""+newCal.get(Calendar.YEAR)+"-"+(newCal.get(Calendar.MONTH)+1)+"-"+newCal.get(Calendar.DATE));
				PrefUtil.saveAPIPrefs();
				// The store is rewritten before comparing, so a later call compares against this
				// page date; a negative result means the stored date was earlier.
				compareDates = ContentScraper.compareDates(storedDate, dateFromWebResponse);
			} else {
				compareDates = 0;
			}
		}
		// Only a result of 0 with a non-empty visited flag leaves the icon out; an earlier or a
		// later stored date both add it.
		if(compareDates < 0) {
			addIcon(idToAdd);
		} else if(compareDates == 0) {
			String visited = apiPreferenceStore.getString(isVisitedKey);
			if(visited.length() == 0) {
				addIcon(idToAdd);
			}
		} else {
			addIcon(idToAdd);
		}
	}
	
	private static void addIcon(String iconId) {
		Document dom = iconParent.getOwnerDocument();
		Element img = dom.createElement("img");
		img.setAttribute("id", iconId);
		img.setAttribute("src", "../images/duck.gif");
		iconParent.appendChild(img);
	}
	
	/**
	 * Returns null when the text does not parse.
	 */
	static Date convertToDate(String date) {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Date parse = null;
		try {
			parse = formatter.parse(date);
		} catch (ParseException e) {
		}
	    return parse;
	}
}
