/*
 * Keeps a static, time-sorted list of named tasks and runs them from a one-shot java.util.Timer
 * that re-arms itself after each run. Each task's next run time is kept in when, as epoch
 * milliseconds or NOT_SCHEDULED. That time is loaded from and saved to the shared _schedule table
 * under the task's name, together with a capped run history, so setSchedule must be called before
 * addRegisterTask for stored times to come back. On each tick processAllTask runs the due tasks,
 * whose subclasses pick their next time in schedule(), and then re-sorts the list so index 0 holds
 * the earliest task. The timer delay is taken from that first task.
 */
package com.valnono.Vizu;

import android.text.TextUtils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class RegisterTask {
	
	private static String HISTORIQUE_TASK = "HISTORIQUE_TASK";
	
	public static final int STEP_MINUTE = 5;
	/**
	 * Long.MAX_VALUE, so an unscheduled task is never due in processAllTask and sorts after every
	 * real time.
	 */
	public static final long NOT_SCHEDULED = Long.MAX_VALUE;
	/**
	 * One minute in milliseconds, used as the fallback timer delay and as the rounding unit in
	 * getNextScheduleWhen.
	 */
	public static final long TASKDELAY = 60000L;
	
	/**
	 * May stay null; load and save then do nothing, and addToHistorique is reached only when it is
	 * set.
	 */
	private static Hashtable _schedule;
	private static List  _registeredTasks = new ArrayList();
	public  static Vector historique;
	private static Timer timer;
	private static TimerTask scheduledTasks;
	
    String name;
    long   when;
    
    public static Vector getHistorique() {
    	if (historique == null && _schedule != null)
    		historique = (Vector) _schedule.get(HISTORIQUE_TASK);
    	
        if (historique == null)
    		return new Vector();
    		
    	return historique;
    }    
	
	public static void startSchedule() {
		processAllTask();
		rescheduleAll();
		// Order matters: due tasks run first, then every time is recomputed, and only then is the
		// delay read from the freshly sorted head.
		startSchedule(getNextScheduleDelay());
	}
	
	private static void startSchedule(long delay) {
		// Each call replaces the previous timer; a new Timer is built rather than reused, and the
		// task re-arms itself from run(), giving a chain of one-shot runs.
		stopSchedule();
		
	    scheduledTasks = new TimerTask() {
			@Override
			public void run() {
				processAllTask();
				startSchedule(getNextScheduleDelay());
			}
		};
		
		timer = new Timer();
		timer.schedule(scheduledTasks, delay);
	}

	public static void stopSchedule() {
		if (scheduledTasks != null)	{
			scheduledTasks.cancel();
			scheduledTasks = null;			
		}
		if (timer != null)	{
			timer.cancel();
			timer = null;      
		}
	}
	
	public static long scheduledExecutionTime() {
		if (scheduledTasks != null)	{
			// Milliseconds from now to the armed task's scheduled time; Long.MAX_VALUE when
			// nothing is armed.
			return scheduledTasks.scheduledExecutionTime() - System.currentTimeMillis();
		}
		return Long.MAX_VALUE;  
	}
    
	public static String getNextScheduleName() {
		String ret = "";
		if (_schedule == null)
			return ret;
		RegisterTask task = getRegisterTaskAtIndex(0);
		if (task.getWhen() != NOT_SCHEDULED)
			ret = getRegisterTaskAtIndex(0).getName();
		return ret;  
	}

	public static long getNextScheduleDelay() {
		long delay;
		RegisterTask task = getRegisterTaskAtIndex(0);
		// If the head task is unscheduled or already overdue, the method waits one minute (60,000
		// ms) instead of firing with a negative delay.
		if (task.getWhen() == NOT_SCHEDULED) {//no task 
			delay = TASKDELAY;
		} else {
			delay = task.getWhen() - System.currentTimeMillis(); 
			if (delay < 0)
				delay = TASKDELAY;
		}
		return delay;
	} 

	public static long getNextScheduleWhen() {
		long nextWhen = -1;
		if (_schedule == null)
			return nextWhen;
		RegisterTask task = getRegisterTaskAtIndex(0);
		nextWhen = task.getWhen();
		if (nextWhen == NOT_SCHEDULED) {//no task 
			nextWhen = TASKDELAY;
		} else {
			// Rounds now up to the next whole minute, e.g. now = 125,000 gives 184,999 minus 4,999
			// = 180,000; an earlier or overdue time is lifted to that value.
			long todayDelta = System.currentTimeMillis() + (TASKDELAY - 1);
			todayDelta -= todayDelta % TASKDELAY;
			if (nextWhen < todayDelta)
				nextWhen = todayDelta;
		}
		return nextWhen;
	} 
	
	public static Hashtable getSchedule() {
		return _schedule;
	}

	public static void setSchedule(Hashtable _schedule) {
		RegisterTask._schedule = _schedule;
	} 
	
	public static void addRegisterTask(RegisterTask task) {
		// load runs before the add so that the stored time takes part in the sort.
		task.load();
		_registeredTasks.add(task);
		Collections.sort(_registeredTasks, new TaskComparator());
	}

	public static int getRegisterTaskSize() {
		return _registeredTasks.size();
	}

	public static RegisterTask getRegisterTaskAtIndex(int i) {
		return (RegisterTask)_registeredTasks.get(i);
	}
	
	public static void processAllTask() {
		long now = System.currentTimeMillis();		
		for (int i = 0; i < _registeredTasks.size(); i++) {
			RegisterTask task = getRegisterTaskAtIndex(i);
			long registerTaskWhen = task.when;
			// A due task is logged and then executed; both subclasses in ScheduledRegisterTask
			// call schedule() inside execute(), so when has moved forward before save.
			if (registerTaskWhen < now) {
				if (_schedule != null) { 
					task.addToHistorique("");
				}
				task.execute();
			} else if (registerTaskWhen == NOT_SCHEDULED) {
				// An unscheduled task gets another chance to find a time, for example after its
				// preference has been set.
				task.schedule();
			}
			task.save();
		}
		Collections.sort(_registeredTasks, new TaskComparator());
		System.out.println("Schedule\r\n" + showSchedule());
	}

	public static void rescheduleAll() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < _registeredTasks.size(); i++) {
			RegisterTask task = getRegisterTaskAtIndex(i);
			long oldWhen = task.when;
			task.schedule();
			long newWhen = task.when;
			// Keeps an earlier stored time when the recomputed one is later and still in the
			// future: stored 10:00 and recomputed 10:30 stays 10:00, so a pending run is not
			// pushed back. A new earlier time, a past time or NOT_SCHEDULED replaces it.
			if (newWhen > now && newWhen != NOT_SCHEDULED) {
				if (newWhen > oldWhen)
					task.setWhen(oldWhen);
			}
			task.save();
		}
		Collections.sort(_registeredTasks, new TaskComparator());
		System.out.println("Schedule\r\n" + showSchedule());
	}

	public static String showSchedule() {
		StringBuffer st = new StringBuffer();
		for (int i = 0; i < _registeredTasks.size(); i++) {
			st.append(getRegisterTaskAtIndex(i).toString());
			st.append("\r\n");
		}
		return st.toString();
	}

	// Searches, in STEP_MINUTE steps over one week, the first moment inside the
	// day's start/end window; time holds 14 ';'-separated times, two per weekday.
	public static long nextSchedule(int minute, String time) {
		// The search starts minute minutes from now; zero or a negative value disables it.
		if (minute <= 0)
			return NOT_SCHEDULED;
		if (time == null)
			return NOT_SCHEDULED;
		String[] timetab = TextUtils.split(time, ";");
		Vector timesvector = new Vector();
		for (int i = 0; i < timetab.length; i++) {
			Time val = Time.valueOf(timetab[i]);
			if (val != null)
				timesvector.addElement(val);
		}
		// Needs exactly 14 times, a start and an end for each day with Sunday first; any other
		// count returns NOT_SCHEDULED.
		if (timesvector.size() != 14)
			return NOT_SCHEDULED;
		Calendar calendar = new GregorianCalendar();
		calendar.add(Calendar.MINUTE, minute);
		// 7*24*60/5 + 1 = 2017 probes, which covers a whole week.
		for (int i = 0; i <= 7 * 24 * 60; i += STEP_MINUTE) {
			Time today = new Time(calendar.get(Calendar.HOUR_OF_DAY), 
					              calendar.get(Calendar.MINUTE),
					              calendar.get(Calendar.SECOND)
					              );
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, giving pair indexes 0 to 12.
			int dayofweek = (calendar.get(Calendar.DAY_OF_WEEK) - 1) * 2;
			Time start = (Time)timesvector.elementAt(dayofweek); 
			Time end   = (Time)timesvector.elementAt(dayofweek + 1); 
			// Equal start and end mark a day with no window. Both bounds are exclusive, so a time
			// exactly at start moves on to the next 5-minute step.
			if (start.compareTo(end) == 0)
				calendar.add(Calendar.MINUTE, STEP_MINUTE);
			else if (today.after(start) && today.before(end)) 
				return calendar.getTimeInMillis();
			else
				calendar.add(Calendar.MINUTE, STEP_MINUTE);
		}		
		return NOT_SCHEDULED;
	}
	
	public static class TaskComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			// Compares whole seconds and clamps the difference to int range before the cast;
			// earlier tasks sort first.
			long d = (((RegisterTask)lhs).when / 1000) - (((RegisterTask)rhs).when / 1000); 
			if (d > Integer.MAX_VALUE)
				d = Integer.MAX_VALUE;
			if (d < Integer.MIN_VALUE)
				d = Integer.MIN_VALUE;
			return (int)d;
		}
	}
	
	protected RegisterTask(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		// Truncates to whole seconds, e.g. 1,234,567 becomes 1,234,000, and leaves the
		// NOT_SCHEDULED sentinel intact.
		this.when = (when == NOT_SCHEDULED) ? when : (1000 * (when / 1000));
	}

	public void cancel() {
		this.when = NOT_SCHEDULED;
	} 
    
    public void load() {
    	if (_schedule != null) {
    		// A missing or zero stored value means unscheduled. Without a table, when keeps its
    		// default 0, which processAllTask treats as due.
    		Long s = (Long) _schedule.get(name);
    		if (s == null)
    			s = NOT_SCHEDULED;
    		this.when = s.longValue();	
    		if (this.when == 0)
    			this.when = NOT_SCHEDULED;
    	}
    } 
    
    public void save() {
    	if (_schedule != null)
    		_schedule.put(name, when);	
    }
    
    /**
     * Turns seconds into "xH yM zS" with strict thresholds, so 3725 gives "1H 2M 5S" but 3600
     * gives "60M 0S"; negative input gets a leading "-".
     */
    private String toDayHourSec(long delta) {
    	String ret = "";
    	if (delta < 0) {
    		delta = 0 - delta;
    		ret = "-";
    	}    	
    	long hour = -1;
    	long dayhour = -1;
    	if (delta > 3600) {
    		dayhour = (delta / 3600);
    		delta -= (3600 * dayhour);
    		hour = 0;
    	}
    	if (delta > 60) {
    		hour = (delta / 60);
    		delta -= (60 * hour);
    	}
    	if (dayhour > -1)
    		ret = ret + String.valueOf(dayhour) + "H ";
    	if (hour > -1)
    		ret = ret + String.valueOf(hour) + "M ";
    	ret = ret + String.valueOf(delta) + "S";
    	return ret;
    }

    /**
     * Prepends an entry made of the current time and the signed offset of when from now. It keeps
     * the newest 1000 entries and writes the vector back into _schedule.
     */
    private void addToHistorique(String stateCode) {
    	if (historique == null && _schedule != null)
    		historique = (Vector) _schedule.get(HISTORIQUE_TASK);
    	if (historique == null)
    		historique = new Vector();
    		
        long now = System.currentTimeMillis();
    	String st = name + ": " + stateCode;
    	st = st + new Timestamp(now).toLocaleString();
    	long delta = when - now;
    	if (delta != 0) {    	
	    	st = st + " " + toDayHourSec(delta / 1000);
    	}
    	historique.insertElementAt(st,0);
    	
    	if (historique.size() > 1000)
    		historique.setSize(1000);
    	
    	historique.trimToSize();
    	
    	_schedule.put(HISTORIQUE_TASK, historique);
    }
 
    public abstract void execute();
    
    public abstract void schedule();
    
    @Override
    public String toString() {
    	long now = System.currentTimeMillis();
    	String st = name + ": ";
    	// Only real times show a date, followed by "exp" when past or by the time left. The
    	// unscheduled text is French when the app language is FR and English otherwise.
    	if (when < NOT_SCHEDULED) {
    		st = st + new Timestamp(when).toLocaleString();
	    	long delta = when - now;
	    	if (delta < 0)
	    		st = st + " exp";
	    	else	
	    		st = st + " --> " + toDayHourSec(delta / 1000);
    	} else {
    		String _langue = VizuApp.getLangue();
    		if (_langue.equalsIgnoreCase("FR"))
        		st = st + " pas planifier";
    		else
        		st = st + " not scheduled";
    	}
    	return st;		
	}
}
