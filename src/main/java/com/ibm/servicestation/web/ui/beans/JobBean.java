/*
 * Wraps a background job for the web UI, either a live Eclipse job found through the job manager
 * or a persistent job found as an OSGi service by its service pid. The static lookups build a
 * JobBean with one of two constructors. Each constructor copies state, times and status from the
 * job or its last history entry into plain fields. The getters then format those fields as compact
 * timestamps, durations and localizable status comments, and toJSON combines them with history and
 * schedules into one object. update writes an edited schedule back through Configuration Admin;
 * runNow and cancel act on whichever of the two job kinds the bean holds.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.Day;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.I18nUtils;
import com.ibm.servicestation.utils.ScheduleFormat;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

public class JobBean implements IJobConstants {

    /**
     * Looks up a persistent job service whose service.pid equals pid, escaping the pid so it
     * cannot change the filter's structure. The tracker is opened only to read the current service
     * and is always closed in finally. Returns null when no service matches or the filter cannot
     * be parsed; otherwise the bean holds the IJob, not a live Eclipse job.
     */
    public static JobBean getPersistentJob(String pid) {
        ServiceTracker<?, ?> st = null;

        try {
            st = new ServiceTracker<>(Activator.context,
                    FrameworkUtil.createFilter("(service.pid=" + escapeFilterValue(pid) + ")"), null);
            st.open();

            IJob job = (IJob) st.getService();
            if (job == null) return null;

            return new JobBean(pid, job);

        } catch (InvalidSyntaxException e) {
            // Should not happen
            e.printStackTrace();
        } finally {
            if (st != null) st.close();
        }

        return null;
    }

    // Escapes the characters that have a special meaning in an LDAP filter value
    private static String escapeFilterValue(String value) {
        if (value == null) return null;

        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Scans every job the Eclipse job manager knows and returns a bean for the first whose
     * JOB_ID_QN property equals id, or null if none does. id must not be null, because equals is
     * called on it.
     */
    public static JobBean getJob(String id) {
        Job[] jobs = Job.getJobManager().find(null);
        for (Job job : jobs) {
            Object jobId = job.getProperty(JOB_ID_QN);
            if (id.equals(jobId)) return new JobBean(job);
        }

        return null;
    }

    /**
     * Collects jobs by kind: system jobs if system is set, user jobs if user is set. A job that is
     * neither kind is never included, and with both flags false the list is empty.
     */
    public static List<JobBean> getJobs(boolean system, boolean user) {
        List<JobBean> list = new ArrayList<>();
        Job[] jobs = Job.getJobManager().find(null);
        for (Job job : jobs) {
            if ((system && job.isSystem()) || (user && job.isUser())) {
                list.add(new JobBean(job));
            }
        }

        return list;
    }

    // === Fields ===========================================================

    // Job Details
    private boolean allowCancel;
    /**
     * Each of the three allow flags is checked before the matching operation: cancel, update and
     * runNow throw IllegalStateException when their flag is false.
     */
    private boolean allowEdit;
    private boolean allowRun;
    /**
     * Defaults to true. When false, getStatusMessages adds a "Not enabled" comment first.
     */
    private boolean enabled = true;
    /**
     * Set only from an AbstractJob that reports a pending retry; retrySchedule is then the time of
     * that retry.
     */
    private boolean retryPending = false;
    private Calendar lastCompletion;
    private Calendar lastPerformance;
    private Calendar nextPerformance;
    private Calendar scheduled;
    private Calendar retrySchedule;
    private String initiator;
    private IStatus lastStatus;
    private String link;
    private String name;
    /**
     * Id of a live Eclipse job (JOB_ID_QN property). pid below is set only for persistent jobs,
     * and it decides whether history and update are available.
     */
    protected String id;
    protected String pid;
    private Schedule schedule;
    private String scheduleId;
    /**
     * Filled only for the discovery pid, which carries several schedules instead of the single
     * schedule field.
     */
    private ArrayList<Schedule> scheduleList;
    private int state;
    private String taskName;
    /**
     * Exactly one of wrapped and task is set, depending on which constructor built the bean.
     */
    private Job wrapped;
    private IJob task;
    /**
     * Set when the job's JOB_CANCELED_QN property is "true" in any case. getStateText then reports
     * a running job as canceling.
     */
    public boolean jobCanceling = false;
    private List<String> statusMessages;

    // === Constructors =====================================================

    public JobBean(Job job) {
        this.wrapped = job;

        String id = (String) job.getProperty(JOB_ID_QN);

        setId(id);
        setName(job.getName());
        setState(job.getState());
        setLastStatus(job.getResult());

        // Get status messages and info about pending re-run.
        if (job instanceof AbstractJob) {
            AbstractJob absJob = (AbstractJob) job;

            setStatusMessages(absJob.getStatusMessages());

            if (absJob.getRetryPending()) {
                retryPending = true;
                retrySchedule = absJob.getRetrySchedule();
            }
        }

        String value = (String) job.getProperty(JOB_CANCELED_QN);
        if (value != null && value.equalsIgnoreCase("true")) {
            jobCanceling = true;
        }

        IJobHistoryEntry entry = (IJobHistoryEntry) job.getProperty(JOB_HISTORY_ENTRY_QN);
        if (entry != null) {
            setScheduledTime(entry.getScheduledTime());
            setLastPerformanceTime(entry.getPerformanceTime());
            setLastCompletionTime(entry.getCompletionTime());
            setInitiator(entry.getInitiator());
        }

        setCancelAllowed(job.isUser());
    }

    private void setStatusMessages(List<String> list) {
        statusMessages = list;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    /**
     * Snapshots a persistent job by pid, and the pid also serves as the display name. The
     * discovery pid takes the whole schedule list and leaves schedule and the next run time unset.
     * Any other pid takes its single schedule, and the next run is computed from now. The last
     * history entry supplies times and result; a history helper is opened for this and always
     * closed. Edit and run are allowed, and cancel stays false.
     */
    public JobBean(String pid, IJob job) {
        this.task = job;

        setPid(pid);
        setName(pid);

        Schedule s = null;
        if ("com.ibm.servicestation.DiscoverySchedule".equals(pid)) {
            scheduleList = job.getScheduleList();

        } else {
            s = job.getSchedule();
        }

        if (s != null) {
            setSchedule(s);
            setNextPerformanceTime(s.getNextPerformance(Calendar.getInstance()));
        }

        JobHistorianHelper jh = new JobHistorianHelper();
        jh.open();
        try {
            IJobHistoryEntry entry = jh.getLastJobHistory(pid);
            if (entry != null) {
                setScheduledTime(entry.getScheduledTime());
                setLastPerformanceTime(entry.getPerformanceTime());
                setLastCompletionTime(entry.getCompletionTime());
                setLastStatus(entry.getResult());
            }
        } finally {
            jh.close();
        }

        setEditAllowed(true);
        setRunAllowed(true);
    }

    // === Bussines Methods =================================================

    public boolean cancel() {
        if (!isCancelAllowed()) throw new IllegalStateException("Cancelled is not allowed");

        if (wrapped == null) return true;

        return wrapped.cancel();
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null for non-persistent beans or when the historian has no list. The iterator is
     * built before the helper is closed, so it must not need the helper afterwards.
     */
    public JobHistoryEntryIterator getJobHistory() {
        if (pid == null) return null;

        JobHistorianHelper jh = new JobHistorianHelper();
        jh.open();
        try {
            List<IJobHistoryEntry> list = jh.getJobHistory(pid);

            if (list == null) return null;

            return new JobHistoryEntryIterator(list.iterator());
        } finally {
            jh.close();
        }
    }

    // === Accessors ========================================================

    //////////////////////////////////////////////
    // Getters
    //////////////////////////////////////////////

    public String getLastCompletionTS() {
        if (lastCompletion != null) {
            return DateTimeFormat.Compact.format(lastCompletion);
        }
        return null;
    }

    public Calendar getScheduledTime() {
        return scheduled;
    }

    /**
        * Returns the time the job waited in the queue.
        *
        * @return job queued time (waited), or null if it is not scheduled
        */
    public Duration getInQueueDuration() {
        // The wait runs from the scheduled time to the start time. For a job that has not started
        // yet it runs to now, so it keeps growing on each call.
        if (scheduled == null) return null;

        Calendar c = lastPerformance;
        if (c == null) c = Calendar.getInstance();

        return new Duration(scheduled, c);
    }

    public String getInQueueTS() {
        Duration d = getInQueueDuration();
        if (d != null) {
            return DateTimeFormat.Compact.format(d);
        }
        return null;
    }

    /**
     * Runs between the start time and the completion time, or the current time if the job has not
     * completed, which gives the elapsed time of a running job. Note that the arguments are passed
     * in the reverse order from getInQueueDuration.
     */
    public Duration getLastDuration() {
        if (lastPerformance == null) return null;

        Calendar c = lastCompletion;
        if (c == null) c = Calendar.getInstance();

        return new Duration(c, lastPerformance);
    }

    public String getLastDurationTS() {
        Duration d = getLastDuration();
        if (d != null) {
            return DateTimeFormat.Compact.format(d);
        }
        return null;
    }

    /**
     * Reads the latest history entry for the pid, opening and always closing its own historian
     * helper. Returns null for beans without a pid.
     */
    public IJobHistoryEntry getLastJobHistory() {
        if (pid == null) return null;

        JobHistorianHelper jh = new JobHistorianHelper();
        jh.open();
        try {
            return jh.getLastJobHistory(pid);
        } finally {
            jh.close();
        }
    }

    public String getLastPerformanceTS() {
        if (lastPerformance != null) {
            return DateTimeFormat.Compact.format(lastPerformance);
        }
        return null;
    }

    public IStatus getLastStatus() {
        return lastStatus;
    }

    public String getLastStatusMessage() {
        if (lastStatus != null) {
            return lastStatus.getMessage();
        }
        return null;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public Calendar getNextPerformanceTime() {
        return nextPerformance;
    }

    public String getScheduledTS() {
        Calendar next = getScheduledTime();
        if (next != null) {
            return DateTimeFormat.Compact.format(next);
        }
        return null;
    }

    public String getNextPerformanceTS() {
        Calendar next = getNextPerformanceTime();
        if (next != null) {
            return DateTimeFormat.Compact.format(next);
        }
        return null;
    }

    public String getPid() {
        return pid;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public ArrayList<Schedule> getScheduleList() {
        return scheduleList;
    }

    public int getState() {
        return state;
    }

    /**
     * Maps the Eclipse job state to a label key (createLabel true) or to English text. A running
     * job with jobCanceling set is shown as canceling, and this call also turns allowCancel off as
     * a side effect. Unrecognized states include the raw number, for example "Unknown (7)".
     */
    public String getStateText(boolean createLabel) {

        int state = getState();

        switch (state) {
            case Job.NONE:
                return createLabel ? "labelStateNone" : "None";

            case Job.SLEEPING:
                return createLabel ? "labelStateSleeping" : "Sleeping";

            case Job.WAITING:
                return createLabel ? "labelStateWaiting" : "Waiting";

            case Job.RUNNING:
                if (jobCanceling) {
                    setCancelAllowed(false);
                    return createLabel ? "labelStateCanceling" : "Canceling";
                }
                return createLabel ? "labelStateRunning" : "Running";

            default:
                return createLabel ? "labelStateUnknown" : "Unknown (" + state + ")";
        }
    }

    /**
     * Builds status comments in a fixed order: disabled flag, the job's own messages, last status,
     * last completion, then state-specific timing, next run, the status object, initiator and
     * pending retry. Each comment pairs English text with a label key and label arguments for
     * localization. Any exception stops the build and is printed, and the comments gathered so far
     * are still returned.
     */
    public ArrayList<CommentsBean.CommentBean> getStatusMessages() {
        CommentsBean comments = new CommentsBean();
        try {
            if (!enabled) {
                comments.add("Not enabled", "labelStatusNoEnabled");
            }

            if (statusMessages != null) {
                for (String message : statusMessages) {
                    comments.add(message, "");
                }
            }

            if (getLastStatusMessage() != null) {
                // Always add 'Last status: '
                comments.add("Last status: " + getLastStatusMessage(), "labelStatusLastStatus",
                        StringHelper.strToArray(new String[]{I18nUtils.resolveI18nLabelByMessage(getLastStatusMessage())}));
            }

            if (getLastCompletionTS() != null) {
                // Always add 'Last completed: '
                comments.add("Last completed: " + getLastCompletionTS(), "labelStatusLastCompleted",
                        StringHelper.strToArray(new String[]{getLastCompletionTS()}));
            }

            // Only one timing branch applies. A running job shows start and elapsed time, a
            // waiting job shows scheduled time and time in queue, and any other state shows the
            // last run's duration.
            if (isRunning()) {
                // Running - add 'Started: ' and 'Elapsed: '
                if (getLastPerformanceTS() != null) {
                    comments.add("Started: " + getLastPerformanceTS(), "labelStatusStarted",
                            StringHelper.strToArray(new String[]{getLastPerformanceTS()}));
                }
                if (getLastDurationTS() != null) {
                    comments.add("Elapsed: " + getLastDurationTS(), "labelStatusElapsed",
                            StringHelper.strToArray(new String[]{getLastDurationTS()}));
                }

            } else if (isWaiting()) {
                // Waiting - add 'Scheduled: ' and 'Elapsed: '
                if (getScheduledTS() != null) {
                    comments.add("Scheduled: " + getScheduledTS(), "labelStatusScheduled",
                            StringHelper.strToArray(new String[]{getScheduledTS()}));
                }
                if (getInQueueTS() != null) {
                    comments.add("Elapsed: " + getInQueueTS(), "labelStatusElapsed",
                            StringHelper.strToArray(new String[]{getInQueueTS()}));
                }

            } else {
                // Not running - add 'Last duration: '
                if (getLastDurationTS() != null) {
                    comments.add("Last duration:" + getLastDurationTS(), "labelStatusLastDuration",
                            StringHelper.strToArray(new String[]{getLastDurationTS()}));
                }
            }

            if (getNextPerformanceTS() != null) {
                // Always add 'Next run: '
                comments.add("Next run: " + getNextPerformanceTS(), "labelStatusNextRun",
                        StringHelper.strToArray(new String[]{getNextPerformanceTS()}));
            }

            if (getLastStatus() != null) {
                comments.add(getLastStatus());
            }

            if (getInitiator() != null) {
                comments.add("Initiator: " + getInitiator(), "labelStatusInitiator",
                        StringHelper.strToArray(new String[]{getInitiator()}));
            }

            // The retry comment shows the span between the retry time and now. If building or
            // formatting that span fails, d stays null or dtf stays unset, and the comment is
            // skipped or built with what was set.
            if (retryPending) {
                Calendar c1 = retrySchedule;
                Calendar c2 = Calendar.getInstance();
                Duration d = null;
                String dtf = null;
                // Ignore on error
                try {
                    d = new Duration(c1, c2);
                    dtf = DateTimeFormat.Compact.format(d);
                } catch (Exception e) {
                }

                if (d != null) {
                    comments.add(NLS.bind(Messages.coll_job_retry, dtf), "labelStatusCollJobRetry",
                            StringHelper.strToArray(new String[]{dtf}));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return comments.getComments();
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isCancelAllowed() {
        return allowCancel;
    }

    public boolean isEditAllowed() {
        return allowEdit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunAllowed() {
        return allowRun;
    }

    public boolean isRunning() {
        return state == Job.RUNNING;
    }

    public boolean isSleeping() {
        return state == Job.SLEEPING;
    }

    public boolean isWaiting() {
        return state == Job.WAITING;
    }

    /**
     * Throws if run is not allowed. A persistent job is handed to its task with the initiator, and
     * true is returned. A live job uses the cached state: a sleeping job is woken, a job in NONE
     * is scheduled, and a waiting job is left alone. Only a running job returns false. A bean with
     * neither task nor wrapped job returns true without doing anything.
     */
    public boolean runNow(String initiator) {
        if (!isRunAllowed()) throw new IllegalStateException("Run now is not allowed");

        if (task != null) {
            task.runNow(initiator);
            return true;
        }
        if (wrapped != null) {
            int state = getState();

            if (state == Job.SLEEPING) {
                wrapped.wakeUp();

            } else if (state == Job.NONE) {
                wrapped.schedule();

            } else if (state == Job.WAITING) {
                // A waiting job is left as it is
            } else if (state == Job.RUNNING) {
                return false;
            }
        }
        return true;
    }

    public void setCancelAllowed(boolean allow) {
        this.allowCancel = allow;
    }

    public void setEditAllowed(boolean allow) {
        this.allowEdit = allow;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastCompletionTime(Calendar time) {
        this.lastCompletion = time;
    }

    public void setLastPerformanceTime(Calendar time) {
        this.lastPerformance = time;
    }

    public void setScheduledTime(Calendar time) {
        this.scheduled = time;
    }

    public void setLastStatus(IStatus status) {
        this.lastStatus = status;
    }

    /**
     * Builds a path from three parts; for example ("jobs", "edit", "42") gives "/jobs/edit/42".
     * Null parts appear as "null".
     */
    public void setLink(String controller, String action, String entity) {
        link = "/" + controller + "/" + action + "/" + entity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextPerformanceTime(Calendar nextPerformance) {
        this.nextPerformance = nextPerformance;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setRunAllowed(boolean allow) {
        this.allowRun = allow;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Persists the bean's schedule to the Configuration Admin record for pid. This needs edit
     * permission and a pid. Existing properties are kept and changed in place, or a new table is
     * used when the record has none. The helper is always closed, even when update throws.
     */
    public void update() throws IOException, ConfigurationException {
        if (!isEditAllowed()) throw new IllegalStateException("Edit is not allowed");

        if (pid == null) throw new IllegalStateException("Job is not persistent");

        ConfigAdminHelper cm = new ConfigAdminHelper();
        cm.open();
        try {
            Configuration config = cm.getConfiguration(pid);
            Dictionary d = config.getProperties();
            if (d == null) d = new Hashtable<>();

            Schedule schedule = getSchedule();

            // Save schedule
            if (schedule == null) {
                d.remove("job.schedule");
                d.put("state", "disabled");
                // Remove an existing disc schedule through edit job schedule
                if (scheduleId != null) {
                    d.remove(scheduleId);
                    d.remove(scheduleId + ".pids");
                    d.remove(scheduleId + ".schedule");
                    d.remove(scheduleId + ".enabled");
                }

            } else if ("com.ibm.servicestation.DiscoverySchedule".equals(pid)) {

                RepeatedDateSchedule schd = (RepeatedDateSchedule) schedule;

                // A new id is the first 20 hex characters of a random UUID with its dashes
                // removed. The loop draws again while the id is already a key. count reaches 11 on
                // the twelfth draw, and that id is then kept even if it is in use.
                if (scheduleId == null) {
                    int count = 0;
                    while (true) {
                        scheduleId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20);
                        // Retry if the id is already in use
                        if (d.get(scheduleId) == null || count > 10) {
                            break;
                        }
                        count++;
                    }
                }

                if (scheduleId == null) throw new ConfigurationException("None", "Unable to create id for schedule");

                // "toggle" in the scope-set field means only the enabled flag changes, and the
                // stored name, pids and schedule entries stay as they were.
                if ("toggle".equalsIgnoreCase(schd.getDiscoveryScopesets())) {
                    d.put(scheduleId + ".enabled", schd.isEnabled());
                } else {
                    String scheduleName = schd.getScheduleName();
                    d.put(scheduleId, scheduleName);
                    d.put(scheduleId + ".pids", schd.getDiscoveryScopesets());
                    d.put(scheduleId + ".schedule", schedule.toExternal());
                    d.put(scheduleId + ".enabled", schd.isEnabled());
                }

            } else {
                // A single-schedule job stores the schedule in its external form and is marked
                // enabled.
                d.put("job.schedule", schedule.toExternal());
                d.put("state", "enabled");
            }

            config.update(d);

            // Wait a bit after updating the configuration
            try {
                // Pauses one second after the update before returning; an interrupt only ends the
                // pause early.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
            // Takes the pid from the configuration that was actually updated.
            pid = config.getPid();
        } finally {
            cm.close();
        }
    }

    /**
     * Serializes the bean for the UI. Each absent value is written as JSONObject.NULL so that
     * every key is present. History and the last history entry are each read through their own
     * historian helper.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray jsonJobHistory = new JSONArray();
        JobHistoryEntryIterator historyIterator = this.getJobHistory();
        IJobHistoryEntry lastJH = this.getLastJobHistory();
        List<CommentsBean.CommentBean> statusMsgs = this.getStatusMessages();
        JSONArray jsonStatusMsgs = new JSONArray();

        if (historyIterator != null) {
            while (historyIterator.hasNext()) {
                // next() moves the iterator to the following entry, and the iterator itself is
                // then passed as the JobHistoryBean to serialize.
                historyIterator.next();
                jsonJobHistory.add(jobHistoryToJSON(historyIterator));
            }
        }

        if (statusMsgs != null) {
            JSONObject jsonStatusMsg = null;
            for (CommentsBean.CommentBean statusMsg : statusMsgs) {
                if (statusMsg != null) {
                    jsonStatusMsg = new JSONObject();
                    jsonStatusMsg.put("message", statusMsg.getComment());
                    jsonStatusMsg.put("label", statusMsg.getCommentLabel());
                    jsonStatusMsg.put("labelArgs", statusMsg.getCommentLabelArgs());
                    jsonStatusMsgs.add(jsonStatusMsg);
                }
            }
        }

        json.put("jobHistory", jsonJobHistory);
        json.put("statusMessages", jsonStatusMsgs);

        // allowCancel is read here, before getStateText runs below, so it does not include the
        // canceling adjustment that getStateText may make.
        json.put("allowCancel", this.allowCancel);
        json.put("allowEdit", this.allowEdit);
        json.put("allowRun", this.allowRun);
        json.put("enabled", this.enabled);
        json.put("retryPending", this.retryPending);
        json.put("running", this.isRunning());
        json.put("state", this.state);
        json.put("sleeping", this.isSleeping());
        json.put("waiting", this.isWaiting());
        json.put("id", this.getId() != null ? this.getId() : JSONObject.NULL);
        json.put("initiator", this.getInitiator() != null ? this.getInitiator() : JSONObject.NULL);
        json.put("inQueueDuration",
            this.getInQueueDuration() != null ? this.getInQueueDuration().getTime() : JSONObject.NULL);
        json.put("inQueueTS", this.getInQueueTS() != null ? this.getInQueueTS() : JSONObject.NULL);
        json.put("lastCompletionTS",
            this.getLastCompletionTS() != null ? this.getLastCompletionTS() : JSONObject.NULL);
        json.put("lastDuration", this.getLastDuration() != null ? this.getLastDuration().getTime() : JSONObject.NULL);
        json.put("lastDurationTS", this.getLastDurationTS() != null ? this.getLastDurationTS() : JSONObject.NULL);
        json.put("lastJobHistory", lastJH != null ? jobHistoryToJSON(new JobHistoryBean(lastJH)) : JSONObject.NULL);
        json.put("lastPerformanceTS",
            this.getLastPerformanceTS() != null ? this.getLastPerformanceTS() : JSONObject.NULL);
        json.put("lastStatusCode", this.getLastStatus() != null ? this.getLastStatus().getCode() : JSONObject.NULL);
        json.put("lastStatusMessage",
            this.getLastStatus() != null ? I18nUtils.resolveI18nLabelByMessage(this.getLastStatus().getMessage()) : JSONObject.NULL);
        json.put("link", this.getLink() != null ? this.getLink() : JSONObject.NULL);
        json.put("name",
            this.getName() != null ? I18nUtils.resolveI18nLabelByMessage(this.getName()) : JSONObject.NULL);
        json.put("nextPerformance",
            this.getNextPerformanceTime() != null ? this.getNextPerformanceTime().getTime() : JSONObject.NULL);
        json.put("nextPerformanceTS",
            this.getNextPerformanceTS() != null ? this.getNextPerformanceTS() : JSONObject.NULL);
        json.put("pid", this.getPid() != null ? this.getPid() : JSONObject.NULL);
        // The discovery pid writes its schedule list under "scheduleList"; every other pid writes
        // its single schedule under "schedule".
        if (!"com.ibm.servicestation.DiscoverySchedule".equals(pid)) {
            json.put("schedule", this.getSchedule() != null ? scheduleToJSON(this.getSchedule()) : JSONObject.NULL);
        } else {
            json.put("scheduleList",
                this.scheduleList != null ? scheduleListToJSON(this.scheduleList) : JSONObject.NULL);
        }
        json.put("scheduled",
            this.getScheduledTime() != null ? this.getScheduledTime().getTimeInMillis() : JSONObject.NULL);
        json.put("scheduledTS", this.getScheduledTS() != null ? this.getScheduledTS() : JSONObject.NULL);
        json.put("stateText", this.getStateText(false) != null ? this.getStateText(false) : JSONObject.NULL);
        json.put("label", this.getStateText(true));
        json.put("labelArgs", "");
        // labelArgs stays an empty string unless the state is one of the four states that
        // isJobStateUnknown checks, in which case it becomes the numeric state.
        if (isJobStateUnknown()) {
            json.put("labelArgs", this.getState());
        }
        json.put("taskName", this.getTaskName() != null ? this.getTaskName() : JSONObject.NULL);

        return json;
    }

    /**
     * Converts one history record, including each of its comments with label and label arguments,
     * into JSON. Returns null for a null bean, and absent fields become JSONObject.NULL.
     */
    private static JSONObject jobHistoryToJSON(JobHistoryBean bean) throws JSONException {
        JSONObject json = null;
        if (bean != null) {
            JSONArray jsonComments = new JSONArray();
            JSONObject jsonComment = null;

            json = new JSONObject();
            for (CommentsBean.CommentBean comment : bean.getComments()) {
                jsonComment = new JSONObject();
                jsonComment.put("comment", comment.getComment());
                jsonComment.put("commentLabel", comment.getCommentLabel());
                jsonComment.put("commentLabelArgs", comment.getCommentLabelArgs());
                jsonComments.put(jsonComment);
            }

            json.put("state", bean.getState());
            json.put("comments", jsonComments);
            json.put("completionTS",
                bean.getCompletionTS() != null ? bean.getCompletionTS() : JSONObject.NULL);
            json.put("durationTS", bean.getDurationTS() != null ? bean.getDurationTS() : JSONObject.NULL);
            json.put("initiator", bean.getInitiator() != null ? bean.getInitiator() : JSONObject.NULL);
            json.put("name",
                bean.getName() != null ? I18nUtils.resolveI18nLabelByMessage(bean.getName()) : JSONObject.NULL);
            json.put("jobTypeName",
                bean.getJobTypeName() != null ? bean.getJobTypeName() : JSONObject.NULL);
            json.put("performanceTS",
                bean.getPerformanceTS() != null ? bean.getPerformanceTS() : JSONObject.NULL);
            json.put("startTS", bean.getStartTS() != null ? bean.getStartTS() : JSONObject.NULL);
            json.put("labelStateText",
                bean.getStateText(true) != null ? bean.getStateText(true) : JSONObject.NULL);
            json.put("statusCode", bean.getStatus() != null ? bean.getStatus().getCode() : JSONObject.NULL);
            json.put("statusMessage", bean.getStatusMessage() != null
                ? I18nUtils.resolveI18nLabelByMessage(bean.getStatusMessage()) : JSONObject.NULL);
        }
        return json;
    }

    /**
     * Only a RepeatedDateSchedule is converted, and any other schedule or null gives null. The
     * days of the month come out in TreeSet order as plain ints, and the weekdays as Calendar day
     * numbers. If reading enabled fails, the key is left out.
     */
    public static JSONObject scheduleToJSON(Schedule schedule) throws JSONException {
        JSONObject json = null;
        if (schedule != null && schedule instanceof RepeatedDateSchedule) {
            RepeatedDateSchedule rds = (RepeatedDateSchedule) schedule;
            JSONArray jsonDayOfMonth = new JSONArray();
            JSONArray jsonDayOfWeek = new JSONArray();

            // The cast assumes getDayOfMonth returns a TreeSet of Byte; anything else fails at
            // runtime.
            for (Byte day : (TreeSet<Byte>) rds.getDayOfMonth()) {
                jsonDayOfMonth.add((int) day); // auto-boxed to Integer
            }
            for (Day day : rds.getDayOfWeek()) {
                jsonDayOfWeek.add(day.getCalendarDay());
            }

            json = new JSONObject();
            json.put("hour", rds.getHour());
            json.put("minute", rds.getMinute());
            json.put("dayOfMonth", jsonDayOfMonth);
            json.put("dayOfWeek", jsonDayOfWeek);
            json.put("formatted", new ScheduleFormat().format(schedule));

            try {
                json.put("enabled", rds.isEnabled());
            } catch (Exception e) {
                // ignore
            }
        }
        return json;
    }

    /**
     * Converts each RepeatedDateSchedule in the list, skipping other entries and nulls. Each one
     * gets the same fields as scheduleToJSON plus name, scope sets, id and its next run computed
     * from now. The list must not be null.
     */
    private static JSONArray scheduleListToJSON(ArrayList<Schedule> scheduleList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Schedule schedule : scheduleList) {
            if (schedule != null && schedule instanceof RepeatedDateSchedule) {
                RepeatedDateSchedule rds = (RepeatedDateSchedule) schedule;
                JSONArray jsonDayOfMonth = new JSONArray();
                JSONArray jsonDayOfWeek = new JSONArray();

                for (Byte day : (TreeSet<Byte>) rds.getDayOfMonth()) {
                    jsonDayOfMonth.add((int) day); // auto-boxed to Integer
                }
                for (Day day : rds.getDayOfWeek()) {
                    jsonDayOfWeek.add(day.getCalendarDay());
                }

                JSONObject json = new JSONObject();
                // A formatting error here is not caught and ends the whole conversion with an
                // exception.
                String nextPerformance = DateTimeFormat.Compact.format(schedule.getNextPerformance(Calendar.getInstance()));

                json.put("scheduleName", I18nUtils.resolveI18nLabelByMessage(rds.getScheduleName()));
                json.put("scopeSets", rds.getDiscoveryScopesets());
                json.put("scheduleId", rds.getScheduleId());
                json.put("enabled", rds.isEnabled());
                json.put("nextPerformanceTS", nextPerformance);
                json.put("hour", rds.getHour());
                json.put("minute", rds.getMinute());
                json.put("dayOfMonth", jsonDayOfMonth);
                json.put("dayOfWeek", jsonDayOfWeek);
                json.put("formatted", new ScheduleFormat().format(schedule));

                jsonArray.add(json);
            }
        }

        return jsonArray;
    }

    /**
     * True when the state is any of NONE, SLEEPING, WAITING or RUNNING, and false for any other
     * value.
     */
    private boolean isJobStateUnknown() {
        return Job.SLEEPING == this.state
                || Job.WAITING == this.state
                || Job.RUNNING == this.state
                || Job.NONE == this.state;
    }

}
