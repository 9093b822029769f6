/*
 * Process-wide in-memory store of table rows for four metals and an overview, each paired with the
 * time it was last marked fresh. Each section has the same four operations. setCurrent stamps the
 * time now; the expiry check measures from that stamp. reset makes the next check report expired,
 * and clear nulls the stored rows without touching the time. All state is public static, so every
 * caller in the JVM shares the same arrays and timestamps.
 */
package com.obverex.preciousmetaltracker;

import java.sql.Timestamp;
import java.util.Calendar;

public class Cache {
	/**
	 * Null means no refresh is recorded, and the expiry check treats that as expired.
	 */
	public static Timestamp gold_lastRunTime = null;
	/**
	 * Thirteen slots for gold rows. The clear method nulls them in place instead of replacing the
	 * array.
	 */
	public static String[] gold_table_data = new String[13];
	public static Timestamp silver_lastRunTime = null;
	public static String[] silver_table_data = new String[13];
	
	public static Timestamp platinum_lastRunTime = null;
	public static String[] platinum_table_data = new String[13];
	
	public static Timestamp palladium_lastRunTime = null;
	public static String[] palladium_table_data = new String[13];
	
	public static Timestamp overview_lastRunTime = null;
	/**
	 * The overview holds 16 slots, not the 13 that each metal uses.
	 */
	public static String[] overview_table_data = new String[16];
	
	
	
	public static void main(String[] args) {

	}
	/**
	 * Stamps the current time in milliseconds as the start of the gold validity window.
	 */
	public static void setCurrentGoldRunTime(){
		Calendar c = Calendar.getInstance();
		gold_lastRunTime = new Timestamp(c.getTimeInMillis());
	}
	
	public static void resetGoldLastRunTime(){
		gold_lastRunTime = null;
	}
	
	/**
	 * Adds expirationInMinute to the stored time and reports expired only when now is strictly
	 * after that point. For example, with a stamp at 10:00 and 15 minutes, a check at 10:15:00.000
	 * returns false and one a millisecond later returns true. A null stamp returns true. Zero or
	 * negative minutes put the end of the window at or before the stamp.
	 */
	public static boolean isGoldLastRunTimeExpired(int expirationInMinute){
		boolean expired = true;
		if(gold_lastRunTime != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(gold_lastRunTime.getTime());
			c.add(Calendar.MINUTE, expirationInMinute);
			Timestamp lastRunTimeExpirationTime = new Timestamp(c.getTimeInMillis());
			Calendar d = Calendar.getInstance();
			Timestamp now = new Timestamp(d.getTimeInMillis());
			if(now.after(lastRunTimeExpirationTime))
				expired = true;
			else
				expired = false;
		}
		return expired;
	}
	
	/**
	 * Leaves gold_lastRunTime untouched, so a later check can still report fresh while every slot
	 * is null.
	 */
	public static void clearGoldTableData(){
		for(int i=0; i<gold_table_data.length; i++){
			gold_table_data[i] = null;
		}
	}
	
	/**
	 * The silver, platinum, palladium and overview methods repeat the gold ones, each against its
	 * own timestamp and array.
	 */
	public static void setCurrentSilverRunTime(){
		Calendar c = Calendar.getInstance();
		silver_lastRunTime = new Timestamp(c.getTimeInMillis());
	}
	
	public static void resetSilverLastRunTime(){
		silver_lastRunTime = null;
	}
	
	/**
	 * Same rule as gold: a null stamp, or one more than expirationInMinute minutes old, counts as
	 * expired.
	 */
	public static boolean isSilverLastRunTimeExpired(int expirationInMinute){
		boolean expired = true;
		if(silver_lastRunTime != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(silver_lastRunTime.getTime());
			c.add(Calendar.MINUTE, expirationInMinute);
			Timestamp lastRunTimeExpirationTime = new Timestamp(c.getTimeInMillis());
			Calendar d = Calendar.getInstance();
			Timestamp now = new Timestamp(d.getTimeInMillis());
			if(now.after(lastRunTimeExpirationTime))
				expired = true;
			else
				expired = false;
		}
		return expired;
	}
	
	public static void clearSilverTableData(){
		for(int i=0; i<silver_table_data.length; i++){
			silver_table_data[i] = null;
		}
	}
	
	public static void setCurrentPlatinumRunTime(){
		Calendar c = Calendar.getInstance();
		platinum_lastRunTime = new Timestamp(c.getTimeInMillis());
	}
	
	public static void resetPlatinumLastRunTime(){
		platinum_lastRunTime = null;
	}
	
	public static boolean isPlatinumLastRunTimeExpired(int expirationInMinute){
		boolean expired = true;
		if(platinum_lastRunTime != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(platinum_lastRunTime.getTime());
			c.add(Calendar.MINUTE, expirationInMinute);
			Timestamp lastRunTimeExpirationTime = new Timestamp(c.getTimeInMillis());
			Calendar d = Calendar.getInstance();
			Timestamp now = new Timestamp(d.getTimeInMillis());
			if(now.after(lastRunTimeExpirationTime))
				expired = true;
			else
				expired = false;
		}
		return expired;
	}
	
	/**
	 * Like every clear method, this keeps the platinum timestamp as it is.
	 */
	public static void clearPlatinumTableData(){
		for(int i=0; i<platinum_table_data.length; i++){
			platinum_table_data[i] = null;
		}
	}
	public static void setCurrentPalladiumRunTime(){
		Calendar c = Calendar.getInstance();
		palladium_lastRunTime = new Timestamp(c.getTimeInMillis());
	}
	
	public static void resetPalladiumLastRunTime(){
		palladium_lastRunTime = null;
	}
	
	/**
	 * The comparison is strictly after, so a check exactly at the expiry instant still reports
	 * fresh.
	 */
	public static boolean isPalladiumLastRunTimeExpired(int expirationInMinute){
		boolean expired = true;
		if(palladium_lastRunTime != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(palladium_lastRunTime.getTime());
			c.add(Calendar.MINUTE, expirationInMinute);
			Timestamp lastRunTimeExpirationTime = new Timestamp(c.getTimeInMillis());
			Calendar d = Calendar.getInstance();
			Timestamp now = new Timestamp(d.getTimeInMillis());
			if(now.after(lastRunTimeExpirationTime))
				expired = true;
			else
				expired = false;
		}
		return expired;
	}
	
	public static void clearPalladiumTableData(){
		for(int i=0; i<palladium_table_data.length; i++){
			palladium_table_data[i] = null;
		}
	}
	
	public static void setCurrentOverviewRunTime(){
		Calendar c = Calendar.getInstance();
		overview_lastRunTime = new Timestamp(c.getTimeInMillis());
	}
	
	public static void resetOverviewLastRunTime(){
		overview_lastRunTime = null;
	}
	
	/**
	 * Measured from the last setCurrentOverviewRunTime call, or expired if none has happened since
	 * the last reset.
	 */
	public static boolean isOverviewLastRunTimeExpired(int expirationInMinute){
		boolean expired = true;
		if(overview_lastRunTime != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(overview_lastRunTime.getTime());
			c.add(Calendar.MINUTE, expirationInMinute);
			Timestamp lastRunTimeExpirationTime = new Timestamp(c.getTimeInMillis());
			Calendar d = Calendar.getInstance();
			Timestamp now = new Timestamp(d.getTimeInMillis());
			if(now.after(lastRunTimeExpirationTime))
				expired = true;
			else
				expired = false;
		}
		return expired;
	}
	
	/**
	 * Walks all 16 overview slots.
	 */
	public static void clearOverviewTableData(){
		for(int i=0; i<overview_table_data.length; i++){
			overview_table_data[i] = null;
		}
	}

}
