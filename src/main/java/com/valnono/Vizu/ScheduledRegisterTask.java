/*
 * Defines two recurring jobs on top of RegisterTask, both timed from user preferences: a queue
 * push every N minutes, and a database-list request on chosen weekdays at chosen times. init
 * registers them once. Each execute() ends by calling schedule(), so the next time is set before
 * RegisterTask saves it.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYMessageListDatabases;
import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.Prefs;

import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

class ScheduledRegisterTask {
	
	final static String[] tasks = {"AUTOPUSH", "REQUESTUPDATE"};
	
	public static int TASKDELAY = 300000;	
	
	public static void init() {
		// The guard adds the tasks only while the registry is empty, so repeated init calls do not
		// register duplicates.
		if (RegisterTask.getRegisterTaskSize() == 0) {
			RegisterTask.addRegisterTask(new TaskAutoPush());
			RegisterTask.addRegisterTask(new TaskRequestUpdate());
		}
	}
	
	public static void close() {
	}
		
	/**
	 * Runs registration and one processing pass on a separate thread.
	 */
	static class ProcessThread extends Thread {
        @Override
        public void run() {
        	init();
            RegisterTask.processAllTask();
        }   
    };
	
	static class TaskAutoPush extends RegisterTask {
		
		TaskAutoPush() {
			super(tasks[0]);
		}

		@Override
		public void execute() {
	    	System.out.println("execute " + toString());
			try {
				// The push runs on its own thread and only when a network is available; schedule()
				// follows at once without waiting for it.
				new Thread(new Runnable() { 
					@Override
					public void run() { 
						if (VizuApp.theApp.checkForNetwork(VizuApp.getClientContext(), false))
							CYMessageQueue.queue().processQueue();	                                	            
					} 
				}).start();
			} catch (Exception e) {
				System.out.println("ScheduledRegisterTask execute " + e);
			}
			schedule();
		}

		@Override
		public void schedule() {
			// The interval is in minutes, so 15 gives now + 900,000 ms; a missing or zero value
			// cancels the task.
			Integer autoPushInterval = Prefs.getPrefAsIntvalue("AutoPushInterval");
			if (autoPushInterval == null)
				autoPushInterval = Integer.valueOf(0);
			if (autoPushInterval != 0)
				setWhen(System.currentTimeMillis() + (autoPushInterval * 60 * 1000));
			else 
				cancel();
	    	System.out.println("schedule " + toString());
		}
	}
	
	static class TaskRequestUpdate extends RegisterTask {
		
		TaskRequestUpdate() {
			super(tasks[1]);
		}

		@Override
		public void execute() {
	    	System.out.println("execute " + toString());
	    	CYMessageQueue q = CYMessageQueue.queue();
	    	CYMessageListDatabases r = CYMessageListDatabases.message();
	    	// Clears queued CYMessageListDatabases messages through removeMessageOfClass before
	    	// adding the new one.
	    	q.removeMessageOfClass(CYMessageListDatabases.class);
	    	q.addMessage(r);
			schedule();
		}

		@Override
		public void schedule() {
			int selectedValue = 0;
			// AutoUpdateDays is a bitmask indexed by Calendar.DAY_OF_WEEK: Monday (2) plus Friday
			// (6) gives 4 + 64 = 68. A value of 0 selects no day, so when stays unchanged.
			if (Prefs.getPrefAsIntvalue("AutoUpdateDays") != 0)
				selectedValue = Integer.valueOf(Prefs.getPrefAsIntvalue("AutoUpdateDays")); 
			Time autoUpdateTime1 = null;
			Time autoUpdateTime2 = null;
			// Times are read as "HH:MM:SS" at fixed character positions; an empty or missing value
			// leaves that slot unused.
			if  (Prefs.getPrefAsStringValue("AutoUpdateTime1") != null 
					&&
				 Prefs.getPrefAsStringValue("AutoUpdateTime1").length() > 0 
					)
				autoUpdateTime1 = new Time(Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime1").substring(0,2)),
							   	   	   	   Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime1").substring(3,5)),
							   	   	   	   Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime1").substring(6,8))
							   	   	   	   );
			if  (Prefs.getPrefAsStringValue("AutoUpdateTime2") != null 
	   				&&
	   				 Prefs.getPrefAsStringValue("AutoUpdateTime2").length() > 0 
	   				)
				autoUpdateTime2 = new Time(Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime2").substring(0,2)),
							   	   	   	   Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime2").substring(3,5)),
							   	   	   	   Integer.valueOf(Prefs.getPrefAsStringValue("AutoUpdateTime2").substring(6,8))
							   	   	   	   );
			GregorianCalendar ret = null;
			boolean found = false;
			GregorianCalendar gc = new GregorianCalendar();
			GregorianCalendar instant = new GregorianCalendar();
			// Checks today and the next seven days, trying time 1 before time 2 on each selected
			// day. If nothing comes after now, when is left unchanged.
			for (int i = 0; i < 8; i++) {
				if (((1 << gc.get(Calendar.DAY_OF_WEEK)) & selectedValue) != 0) {
					if (autoUpdateTime1 != null) {
						// Built from gc's date with only hours and minutes, so the seconds in the
						// preference are dropped.
						ret = new GregorianCalendar(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), 
			                    autoUpdateTime1.getHours(), autoUpdateTime1.getMinutes());
						if (ret.compareTo(instant) > 0) {
							found = true;
							break;
						}
					}
					if (autoUpdateTime2 != null) {
						ret = new GregorianCalendar(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), 
			                    autoUpdateTime2.getHours(), autoUpdateTime2.getMinutes());
						if (ret.compareTo(instant) > 0) {
							found = true;
							break;
						}
					}
				}
				gc.add(Calendar.DATE, 1);
			}
			// Without a match the previous when is kept, and it may already lie in the past.
			if (found) 
				setWhen(ret.getTimeInMillis());

	    	System.out.println("schedule " + toString());
		}
	}
}
