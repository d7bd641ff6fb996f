/*
 * Turns a number of seconds into English hours, minutes and seconds. Above an hour the leftover
 * seconds are dropped, e.g. 3725 gives "1 hour " plus the text for 120, so "1 hour 2 minutes".
 */
package cz.cyritec.daily.Format;

public class TimeFormat {

	public static String convertTimeToString(Integer time) {
		
		if(time == null) {
			
			return "0";
			
		}
		
		if(time >= 3600) {
			
			Integer hours = time / 3600;
			Integer minutes = time % 3600 / 60;
			
			if(hours == 1 && minutes == 0) {
				
				return hours + " hour";
				
			}else if(hours == 1) {
				
				return hours + " hour " + convertTimeToString(minutes * 60);
				
			}
			
			return hours + " hours " + convertTimeToString(minutes * 60);
			
		}else if(time % 60 == 0){
			
			Integer minutes = time / 60;
			
			if (minutes == 1) {
				
				return minutes + " minute";
				
			}
			
			
			return minutes + " minutes";
			
		}else if (time > 60) {
			
			Integer minutes = time / 60;
			Integer seconds = time % 60;
			
			if(minutes == 1 && seconds == 0) {
				
				return minutes + " minute";
				
			}else if(minutes == 1) {
				
				return minutes + " minute " + seconds + " seconds";
				
			}
			
			return minutes + " minutes " + seconds + " seconds";
			
		}
		
		// Values under 60 end here, and so do negatives, so -5 gives "-5 seconds".
		Integer seconds = time;
		
		if(seconds == 1) {
			
			return seconds + " second";
			
		}
		
		return seconds + " seconds";
		
	}
	
}
