/*
 * Static helpers that share no state apart from CACHESIZE: copying bytes between streams, fetching
 * a URL's text over HTTP, number and word-count formatting, stripping a URL scheme, adding a
 * hashtag, comparing date strings, and a file cache capped by file count. cacheImage builds on
 * copyStream to write each entry. Before writing, it checks CACHESIZE to decide whether the oldest
 * file in the target's directory must be deleted first.
 */
package com.obverex.common.services.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Utils  
{
    /**
     * File count at which cacheImage starts deleting the oldest file before it writes a new one.
     * The field is public and not final, so any caller can change it at runtime.
     */
    public static int CACHESIZE = 100;
    
    public Utils()
    {
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller owns both. Any exception ends the copy silently and keeps whatever was already
     * written.
     */
    public static void copyStream(InputStream is, OutputStream os)
    {
            try
            {
                byte[] bytes=new byte[1024];
                for(;;)
                {
                  int count=is.read(bytes, 0, 1024);
                  if(count==-1) break;
                  os.write(bytes, 0, count);
                }
            }
            catch(Exception e)
            {
            	
            }
    }
    
    /**
     * Reads the body line by line and appends "\n" after each line, so CRLF endings become LF; for
     * example "a\r\nb" yields "a\nb\n". The 10-second timeout covers connecting only. A malformed
     * URL is printed and rethrown.
     */
    public static String downloadTextContent(String url) throws Exception{
	 URL ChartUrl = null;
	 StringBuffer sb = new StringBuffer();
	 try {
		ChartUrl = new URL(url);
	} catch (MalformedURLException e) {
		e.printStackTrace();
		throw e;
	}
	 HttpURLConnection conn = (HttpURLConnection)ChartUrl.openConnection();          
     conn.setDoOutput(true);
     conn.setConnectTimeout(10000);
     conn.connect();

     InputStream stream = conn.getInputStream();
     BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
     
     String page="";
     try {
       while (( page = reader.readLine()) != null){
         sb.append(page).append("\n");
       }
     } finally {
       // Closing in finally releases the reader and the connection even when a read fails partway
       // through.
       reader.close();
       conn.disconnect();
     }
     return sb.toString();
	}
    
    /**
     * Builds the pattern "#." followed by one "#" per decimal; for 2 that is "#.##", so 3.14159
     * becomes "3.14" and 2.50 becomes "2.5". DecimalFormat rounds half-even by default. Any
     * formatted result starting with "-" is replaced with "0".
     */
    public static String roundUpDecimal(Double input, int howManyDecimal){
    	String dec = ".";
    	for(int i=0; i<howManyDecimal; i++)
    		dec += "#";
		DecimalFormat df = new DecimalFormat("#"+dec);
		String num = df.format(input);
		if(num.startsWith("-"))
			num = "0";
		return num;
    }
    
    /**
     * Splits on spaces only. When there are more than limit words, it keeps the first limit words
     * joined by single spaces and adds ".." or "..."; for example "a b c d" with limit 2 gives "a
     * b...". Text with limit words or fewer is returned unchanged, original spacing included.
     */
    public static String truncateContent(String overview, int limit, boolean isTwoDots){
    	StringTokenizer token = new StringTokenizer(overview, " ");
	    	if(token.countTokens() > limit){
	    		String truncated = "";
	    		for(int i=0; i<limit; i++){
	    			truncated += token.nextToken()+" ";
	    		}
	    		if(isTwoDots)
	    			overview = truncated.trim()+"..";
	    		else
	    			overview = truncated.trim()+"...";
	    	}
	    	return overview;
    }
    
    public static String removeHttp(String url){
    	String newUrl = url;
    	if(url.startsWith("https")){
    		newUrl = url.substring(8, url.length());
    	}else if(url.startsWith("http")){
    		newUrl = url.substring(7, url.length());
    	}
    	return newUrl;
    }
    
    /**
     * Counts every entry in f's parent directory. Below CACHESIZE it writes directly; otherwise it
     * first deletes the entry with the oldest lastModified. The scan starts from the current time,
     * so only entries modified before now can be picked. The output stream is closed here, but the
     * input stream is not.
     */
    public static void cacheImage(InputStream is, File f) throws IOException{
    	File cacheDir = f.getParentFile();
		File[] files = cacheDir.listFiles();
		if(files.length < CACHESIZE){
			OutputStream os = new FileOutputStream(f);
			Utils.copyStream(is, os); 
			os.close();
		}else{
			File currentOldestFile = null;
			long currentOldestTime = System.currentTimeMillis();
			for(int i=0; i<files.length; i++){
				if(files[i].lastModified() < currentOldestTime){
					currentOldestTime = files[i].lastModified();
					currentOldestFile = files[i];
				}
			}
			currentOldestFile.delete();
			OutputStream os = new FileOutputStream(f);
			Utils.copyStream(is, os);
			os.close();
		}
    }
    
    /**
     * word is treated as a regular expression, and "#" is put before every match, even inside
     * longer words; "gold and goldfish" with "gold" gives "#gold and #goldfish".
     */
    public static String tweetHashTag(String t_title, String word){
    	return t_title.replaceAll(word, "#"+word);
    }
    
    // Returns -1 if date1 is before date2, 0 if equal, 1 if after, -2 on parse error
    public static int compareDates(String date1, String date2){
    	// The length of date1 alone picks the format for both strings. Up to 10 characters is
    	// parsed as date only, and longer as date plus hours and minutes, so date2 must match
    	// date1's form.
    	int i = -1;
    	try {
    		if(date1.length()<=10){
    	    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    			Date d1 = formatter.parse(date1);
    			Date d2 = formatter.parse(date2);
    			if (d1.before(d2)){
    		        i = -1;
    		    }else
    		        i = (d1.compareTo(d2) == 0) ? 0 : d1.after(d2)?1:-2;
    		}else{
    	    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    			Date d1 = formatter.parse(date1);
    			Date d2 = formatter.parse(date2);
    			if (d1.getTime() < d2.getTime()){
    		        i = -1;
    		    }else
    		        i = (d1.getTime() == d2.getTime()) ? 0 : d1.getTime() > d2.getTime()?1:-2;    			
    		}
		} catch (ParseException e) {
			e.printStackTrace();
			i = -2;
		}
    	return i;
    }
    
	public static void main(String[] args){
	}
}
