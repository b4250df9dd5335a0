/*
 * Parses and formats date-times in the single pattern yyyy-MM-dd HH:mm:ss, creating a fresh
 * SimpleDateFormat per call, and measures gaps between two such strings.
 */
package com.ixtazo.mn.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

  
  //判断时间先后
  public static	 boolean isEarlierThan(String d1,String d2){
    // Returns true for a null or empty d1 and when d1 is strictly before d2. Equal times, a later
    // d1 and any parse failure give false.
    if(d1==null||"".equals(d1)){
      return true;
    }
	boolean isEarlier=false;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date1;
	try {
		date1 = sdf.parse(d1);
		Date date2 = sdf.parse(d2);
	    if( date1.getTime() > date2.getTime() ){
	       isEarlier=false;
	    }
	    else if( date1.getTime() < date2.getTime() ){
	       isEarlier=true;
	    }	
	} catch (Exception e) {
		e.printStackTrace();
	}
    return isEarlier;
  }
  
  
  //获取当前时间
  public static  String currentDateTime(){
	SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    Date now = new Date(System.currentTimeMillis());
    String dtn = sdf.format(now);
    return dtn;  
  }


  /**
   * Milliseconds from dateStr1 to dateStr2 are divided by 8.64E7 (one day) and rounded to three
   * decimals: 36 hours apart gives 1.5, and a later first argument gives a negative value. An
   * unparsable string counts as epoch 0.
   */
  public static double daysBetween(String dateStr1, String dateStr2) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar cal = Calendar.getInstance();
    long time1=0;
    long time2=0;
    try {
      cal.setTime(sdf.parse(dateStr1));
      time1 = cal.getTimeInMillis();
      cal.setTime(sdf.parse(dateStr2));
      time2 = cal.getTimeInMillis();
    } catch (Exception e) {
      e.printStackTrace();
    }
    long d = time2 - time1;
    double d0=d / 8.64E7;
    System.out.println("daysBetween,"+time1+","+time2+","+d+","+d0);
    return Double.parseDouble(String.format(Locale.US, "%.3f", d0));
  }

  /**
   * Same parsing as daysBetween, but divides by 60000 and rounds to two decimals, so 90 seconds
   * apart gives 1.5.
   */
  public  static double minutesBetween(String dateStr1, String dateStr2) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar cal = Calendar.getInstance();
    long time1=0;
    long time2=0;
    try {
      cal.setTime(sdf.parse(dateStr1));
      time1 = cal.getTimeInMillis();
      cal.setTime(sdf.parse(dateStr2));
      time2 = cal.getTimeInMillis();
    } catch (Exception e) {
      e.printStackTrace();
    }
    long d = time2 - time1;
    double d0=(double)d / (1000 * 60 );
    return Double.parseDouble(String.format(Locale.US, "%.2f", d0));
  }


}
