package com.lanronia.talon.rcp;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class ContentScraper {
	
    public static String getWebResponse(String pageUrl) throws Exception{                                                                                                     
        
        URL url = new URL(pageUrl);                                                                                                                                        
        URLConnection con = url.openConnection();                                                                                                                          
        InputStream in = con.getInputStream();                                                                                                                             
        String encoding = con.getContentEncoding();                                                                                                                        
        encoding = encoding == null ? "UTF-8" : encoding;                                                                                                                  
        // The "\\A" delimiter matches only at input start, so next() returns the whole stream as
        // one token.
        // Closing the scanner also closes the connection's stream.
        try (Scanner scanner = new Scanner(in, encoding).useDelimiter("\\A")) {
            // An empty stream yields "" rather than a NoSuchElementException.
            return scanner.hasNext() ? scanner.next() : "";
        }
    }                                                                                                                                                                      
    
    /*
     * 		@param	url address of the page
     * 	 	Will return the date as the "content" value of the <meta> tag
     */
    public static Date getDateFromWebResponse(String url) {    	
    	Date date = null;
    	
    	try {
			String webResponse = getWebResponse(url);
			// Matching is exact: attribute order, double quotes and single spaces must match this
			// literal or the date is treated as absent.
			int metaTagStart = webResponse.indexOf("<meta name=\"date\" content=\"");
			if(metaTagStart < 0) throw new Exception("content not available");
			// Cuts from the meta tag onward so the next ">" found is the end of this tag.
			String metaTagWithDate = webResponse.substring(metaTagStart);
			int indexOfEndofTag = metaTagWithDate.indexOf(">");
			String metaTag = metaTagWithDate.substring(0, indexOfEndofTag + 1);
			String contentVal = "";
			String scheme = "";
			// Splitting on single spaces assumes neither the content nor the scheme value contains
			// a space.
			String[] split = metaTag.split(" ");
			for(String attribute : split) {
				if(attribute.trim().startsWith("content")) 
					contentVal = attribute.replace("content=\"", "").replace("\"", "");
				if(attribute.trim().startsWith("scheme"))
					scheme = attribute.replace("scheme=\"", "").replace("\"", "").replace(">", "");
			}
			// The scheme is used as a SimpleDateFormat pattern; "YYYY" and "DD" are lowered
			// because in that syntax they mean week-year and day-of-year. Example: scheme
			// "YYYY-MM-DD" becomes "yyyy-MM-dd".
			SimpleDateFormat formatter = new SimpleDateFormat(scheme.replace("YYYY", "yyyy").replace("DD", "dd"));
			date = formatter.parse(contentVal);
		} catch (ParseException pe) {
			// Any failure, from network, missing tag or unparsable text, returns null; callers
			// must check for null.
			return date;
		} catch (Exception e) {
			return date;
		}
		
		return date;
    }

    /*
     * 		@param	storedDate date stored by user in his prefs file
     * 	  		@param 	webDate date retrieved from the webpage content
     * 	   			returns -1 if stored date is older (earlier) than the web date
     */
	public static int compareDates(Date storedDate, Date webDate) {
		// Throws NullPointerException if either date is null; negative, zero or positive as
		// storedDate is before, equal to or after webDate.
		return storedDate.compareTo(webDate);
	}

    public static void main(String[] args) {
    	try {
    		// The deprecated Date constructor adds 1900 to the year and counts months from 0, so
    		// this is July 10, 2016.
    		Date storedDate = new Date(116, 6, 10);
    		String pageUrl = "http://www.company.example/UIFiles/tabs/rapiddbextractor-morefreetools.htm";
    		// Passes the page's address, which getDateFromWebResponse fetches.
    		Date webDate = getDateFromWebResponse(pageUrl);
    		int compareDates = compareDates(storedDate, webDate);
    		System.out.println(compareDates);

		} catch (Exception e) {

			e.printStackTrace();
		}

    }          

}
