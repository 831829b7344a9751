package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Add-on to JobBean (and others) providing weekly scheduling support. Helpful when delivering and 
 * taking input from HTML forms. 
 */
public class ScheduleBean
{
    static final String COPYRIGHT = 
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022"; 

	
	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";
	private static final String ENABLE = "enable";
	private static final String WEEKDAY = "day";
	private static final String MONTHDAY = "monthday";
	
	private boolean enable;
	private OptionBean atHour;
	private OptionBean atMinute;
	/**
	 * Falls back to defaultValue when no option is selected or the option has no value.
	 */
	private static String value(OptionBean bean, String defaultValue)
	{
		String v = null;
		if (bean != null) v = bean.getValue();
		if (v == null) return defaultValue;
		return v;
	}
	private List<OptionBean> weekDays = new ArrayList<OptionBean>();
	private List<OptionBean> monthDays = new ArrayList<OptionBean>();
	
	private List<OptionBean> hours = new ArrayList<OptionBean>();
	private List<OptionBean> minutes = new ArrayList<OptionBean>();
	
	/**
	 * Helper to load a schedule from a submitted form
	 */
	public ScheduleBean(Form form)
	{
		// init must run first, because selection only works against options that already exist.
		init();
		
		// Only the text "true", in any case, enables the schedule; a missing field disables it.
		this.setEnable("true".equalsIgnoreCase(form.getString(ENABLE)));
		this.setAtHour(form.getString(HOUR));
		this.setAtMinute(form.getString(MINUTE));
		
		List<String> wd = form.getStrings(WEEKDAY); 
		List<String> md = form.getStrings(MONTHDAY); 
		
		if (wd != null) for (String day : wd)
		{
			OptionBean opt = OptionBean.find(this.weekDays, day);
			if (opt != null) opt.setSelected(true);
		}
		if (md != null) for (String day : md)
		{
			OptionBean opt = OptionBean.find(this.monthDays, day);
			if (opt != null) opt.setSelected(true);
		}
	}
	
	/**
	 * Helper to load a schedule from the request parameters
	 */
	public ScheduleBean(IWebContext ctx)
	{
		// A week day is selected when a request parameter with its option name exists at all; the
		// parameter's value is ignored. Month days share one name, so the value picks the day.
		init();
		for (OptionBean day : this.weekDays)
		{
			String s = ctx.getParameter(day.getName());
			day.setSelected(s != null);
		}
		for (OptionBean day : this.monthDays)
		{
			String s = ctx.getParameter(day.getName());
			day.setSelected(s != null && s.equals(day.getValue()));
		}
		this.setAtHour(ctx.getParameter(HOUR));
		this.setAtMinute(ctx.getParameter(MINUTE));
	}
	
	/**
	 * Helper to load a schedule from an existing schedule.
	 * @param schedule
	 */
	public ScheduleBean(Schedule schedule)
	{
		init();
		// Any other Schedule type, or null, leaves the bean disabled with nothing selected.
		if (schedule instanceof RepeatedDateSchedule)
		{
			RepeatedDateSchedule rds = (RepeatedDateSchedule) schedule;
			// The minute list built by init holds only multiples of 5, so other minutes have no
			// entry to select.
			this.setAtHour(String.valueOf(rds.getHour()));
			this.setAtMinute(String.valueOf(rds.getMinute()));
			this.setOn(rds.getDayOfWeek());
			this.setMonthDays(rds.getDayOfMonth());
			this.setEnable(true);
		}
	}
	private OptionBean asOption(Day day, String label)
	{
		return new OptionBean(day.name(), label, day.getAlias());
	}
	public OptionBean getAtHour()
	{
		return this.atHour;
	}
	public OptionBean getAtMinute()
	{
		return this.atMinute;
	}
	public List<OptionBean> getWeekDays()
	{
		return this.weekDays;
	}
	public List<OptionBean> getMonthDays()
	{
		return this.monthDays;
	}
	public List<OptionBean> getHours()
	{
		return this.hours;
	}
	public List<OptionBean> getMinutes()
	{
		return this.minutes;
	}
	
	/**
	 * Answers schedule created from this instance
	 * @return repeated schedule or null
	 */
	public Schedule getSchedule() throws IllegalArgumentException
	{
	    // A null result tells callers to remove the stored schedule.
	    if (!this.enable) 
	    {
	    	return null;	// This may be okay if user wants schedule disabled
	    }

        final List<String> dw = OptionBean.selectedValues(this.weekDays);
        final List<String> dm = OptionBean.selectedValues(this.monthDays);

        // Build list of text-to-int converted month days
        //
        List<Byte> dm2 = new ArrayList<>();

        //  Generate new schedule.
        //
        RepeatedDateSchedule s = new RepeatedDateSchedule();

        // Entries that don't parse as a byte, such as "abc" or "300", are dropped silently. Byte
        // accepts -128..127, and the options only offer 1..31.
        for (String strDayOfMonth : dm)
        {
            try
            {
                dm2.add(Byte.parseByte(strDayOfMonth, 10));
            } catch (NumberFormatException e)
            {
            }
        }

        // With no hour or minute selected, both fall back to "0".
        s.setMinute(value(this.atMinute, "0")); //$NON-NLS-1$
        s.setHour(value(this.atHour, "0")); //$NON-NLS-1$
        s.setDayOfWeek(dw.toArray(new String[dw.size()]));
        s.setDayOfMonth(dm2);

        return s;
	}


    private void init()
	{
		// Hours 0..23 are labelled with two digits, so 7 gets the label "07" and the value "7".
		for (int i = 0; i < 24; i++)
		{
			StringBuffer s = new StringBuffer();
			if (i <10) s.append('0');
			s.append(i);
			this.hours.add(new OptionBean(HOUR,s.toString(),String.valueOf(i)));
		}
		// Minutes go in steps of 5, giving 12 options labelled "00" to "55".
		for (int i = 0; i < 60; i+=5)
		{
			StringBuffer s = new StringBuffer();
			if (i <10) s.append('0');
			s.append(i);
			this.minutes.add(new OptionBean(HOUR,s.toString(),String.valueOf(i)));
		}
		// Week day options are named by Day.name(), which is what setOn compares against.
		this.weekDays.add(asOption(Day.SUNDAY,"Sun")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.MONDAY,"Mon")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.TUESDAY,"Tue")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.WEDNESDAY,"Wed")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.THURSDAY,"Thu")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.FRIDAY,"Fri")); //$NON-NLS-1$
		this.weekDays.add(asOption(Day.SATURDAY,"Sat")); //$NON-NLS-1$
		
		// Month days 1..31 get padded labels "01".."31" but unpadded values "1".."31".
		// setMonthDays looks them up by String.valueOf(intValue()).
		for (int i = 1; i <= 31; i++)
		{
			this.monthDays.add(new OptionBean(MONTHDAY,((i<10)?"0":"")+i,String.valueOf(i))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Populates a form with common contents of this schedule.
	 * @param form
	 */
	public void populate(Form form)
	{
		// Pre-populate form.
		form.setValue(ENABLE, isEnable());
		OptionBean hr = getAtHour();
		if (hr != null) form.setValue(HOUR, hr.getValue());
		OptionBean min = getAtMinute();
		if (min != null) form.setValue(MINUTE, min.getValue());
		List<String> vals = OptionBean.selectedValues(getWeekDays());
		form.setValue(WEEKDAY, vals.toArray(new String[vals.size()]));
		vals = OptionBean.selectedValues(getMonthDays());
		form.setValue(MONTHDAY, vals.toArray(new String[vals.size()]));
	}

	public boolean isEnable()
	{
		return this.enable;
	}
	
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	/**
	 * Attempts to set hour of day to select 
	 * @param hour
	 */
	public void setAtHour(String hour)
	{
		// Clearing the old option first keeps at most one hour selected. An unmatched hour leaves
		// atHour null.
		if (this.atHour != null) this.atHour.setSelected(false);
		this.atHour = OptionBean.find(hours, hour);
		if (this.atHour != null) this.atHour.setSelected(true);
	}
	/**
	 * Attempts to set minute of hour to select 
	 * @param mins
	 */
	public void setAtMinute(String mins)
	{
		if (this.atMinute != null) this.atMinute.setSelected(false);
		this.atMinute = OptionBean.find(minutes, mins);
		if (this.atMinute != null) this.atMinute.setSelected(true);
	}

	public void setOn(Day[] on)
	{
		// Selects exactly the given days and clears the rest. A null array clears every day.
		for (OptionBean day : this.weekDays)
		{
			boolean select = false;
			if (on != null) 
			{
				for (Day d : on)
				{
					if (day.getName().equals(d.name()))
					{
						select = true;
						break;
					}
				}
			}
			day.setSelected(select);
		}
	}

	/**
	 * Attempts to select specific days of month. Specifying a multi-select, eg checkboxes, the 
	 * selection is done using a Collection. Using a single select, the collection will typically 
	 * only have one item.
	 * @param days
	 */
	public void setMonthDays(Collection<? extends Number> days)
	{
	    // This replaces the selection rather than adding to it. Null entries are skipped, and
	    // intValue truncates fractions.
	    for (OptionBean opt : this.monthDays)
	    {
	        opt.setSelected(false);
	    }
		if (days != null) for (Number day : days)
		{
		    if (day == null) continue;
			OptionBean opt = OptionBean.find(this.monthDays, String.valueOf(day.intValue()));
			if (opt != null) opt.setSelected(true);
		}
	}
}
