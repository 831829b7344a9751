/*
 * Collects a snapshot of the running JVM for display: heap figures read once in the constructor,
 * the Eclipse job list, every live thread, the network addresses and the sorted system properties.
 * Threads, jobs and properties are gathered on first request and cached in fields, while network
 * interfaces are re-read on every call. The list getters return null rather than an empty result.
 * toJSON calls each getter, so it also fills those caches, and packs the results and the memory
 * figures into one JSON object.
 */
package com.ibm.servicestation.web.ui.beans;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.internal.jobs.JobManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

public class JvmBean
{

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    /**
     * Read-only view of one Eclipse job that turns its priority and state into display text; built
     * only by getJobs.
     */
    public static class JobBean
    {

        private Job job;

        private JobBean( Job job )
        {
            this.job = job;
        }

        public String getClassname()
        {
            return job.getClass().getName();
        }

        public String getName()
        {
            return job.getName();
        }

        /**
         * Builds the priority label, then a space, then the raw number in parentheses. Because
         * each label already ends in a space, a Job.LONG job gives "long", two spaces, then "("
         * plus that constant's value and ")". Values matching no constant are labelled "unknown".
         */
        public String getPriority()
        {
            StringBuffer s = new StringBuffer();
            int p = job.getPriority();
            switch (p)
            {
                case Job.INTERACTIVE:
                    s.append( "interactive " );
                    break;
                case Job.SHORT:
                    s.append( "short " );
                    break;
                case Job.LONG:
                    s.append( "long " );
                    break;
                case Job.BUILD:
                    s.append( "build " );
                    break;
                case Job.DECORATE:
                    s.append( "decorate " );
                    break;
                default:
                    s.append( "unknown " );
            }
            s.append( " (" ); //$NON-NLS-1$
            s.append( p );
            s.append( ")" ); //$NON-NLS-1$
            return s.toString();
        }

        public IStatus getResult()
        {
            return job.getResult();
        }

        public String getState()
        {
            // Turns the numeric job state into text using the Eclipse job manager's own formatter.
            return JobManager.printState( job.getState() );
        }

        public boolean isSystem()
        {
            return job.isSystem();
        }

        public boolean isUser()
        {
            return job.isUser();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            final StringBuilder builder = new StringBuilder();
            builder.append( "Job [name=" ); //$NON-NLS-1$
            builder.append( getName() );
            builder.append( ", result=" ); //$NON-NLS-1$
            builder.append( getResult() );
            builder.append( ", state=" ); //$NON-NLS-1$
            builder.append( getState() );
            builder.append( "]" ); //$NON-NLS-1$
            return builder.toString();
        }
    }

    /**
     * Pairs one address with the interface that carries it. As an inner class it needs a JvmBean
     * instance, so it is created through getNetworkInterfaces.
     */
    public class Netif
    {

        private InetAddress addr;

        private NetworkInterface ni;

        private Netif( NetworkInterface ni, InetAddress addr )
        {
            this.ni = ni;
            this.addr = addr;
        }

        public String getHostAddress()
        {
            return addr.getHostAddress();
        }

        public String getHostName()
        {
            return addr.getHostName();
        }

        public String getMacAddress()
        {
            return null;
        }

        public boolean isLoopback()
        {
            String ip = addr.getHostAddress();
            return ip.startsWith( "127.0.0." ) || "localhost".equalsIgnoreCase( ip ); //$NON-NLS-1$
        }
    }

    /**
     * Orders threads by group name, then by ascending priority, then by thread name. A thread
     * whose group is null sorts first.
     */
    private static final Comparator<Thread> ThreadSort = new Comparator<Thread>()
    {

        public int compare( Thread t1, Thread t2 )
        {
            ThreadGroup g1 = t1.getThreadGroup();
            ThreadGroup g2 = t2.getThreadGroup();
            if ( g1 == null )
            {
                return -1;
            }
            if ( g2 == null )
            {
                return 1;
            }
            String n1 = g1.getName();
            String n2 = g2.getName();
            int c = n1.compareTo( n2 );
            if ( c == 0 )
            {
                int p1 = t1.getPriority();
                int p2 = t2.getPriority();
                // Subtraction cannot overflow here, because thread priorities lie in a small
                // range.
                c = p1 - p2;
                if ( c == 0 )
                {
                    c = t1.getName().compareTo( t2.getName() );
                }
            }
            return c;
        }
    };

    /**
     * Orders jobs by ascending priority value, then by name.
     */
    private static final Comparator<Job> JobSort = new Comparator<Job>()
    {

        public int compare( Job j1, Job j2 )
        {
            int p1 = j1.getPriority();
            int p2 = j2.getPriority();
            int c = p1 - p2;
            if ( c == 0 )
            {
                c = j1.getName().compareTo( j2.getName() );
            }
            return c;
        }
    };

    /**
     * Copies a dictionary into PropertyBeans sorted by key. Null or empty input returns null, not
     * an empty list. Arrays.sort uses natural order, so the keys must be mutually Comparable, as
     * String keys are.
     */
    private static List<PropertyBean> getProperties( Dictionary<?, ?> props )
    {
        List<PropertyBean> list = null;
        if ( props != null )
        {
            Object[] keys = Collections.list( props.keys() ).toArray();
            if ( keys.length > 0 )
            {
                Arrays.sort( keys );
                list = new ArrayList<PropertyBean>();
                for ( Object key : keys )
                {
                    list.add( new PropertyBean( key.toString(), props.get( key ) ) );
                }
            }
        }
        return list;
    }

    /**
     * The three memory fields are captured once in the constructor, so every getter reports that
     * moment, not the current heap.
     */
    private long maxMemory;

    private long freeMemory;

    private long totalMemory;

    /**
     * Cached on the first getThreads call and never refreshed.
     */
    private Thread[] threads;

    private List<JobBean> jobBeans;

    private List<PropertyBean> sysProperties;

    static final long serialVersionUID = 10000;

    public JvmBean()
    {
        Runtime rt = Runtime.getRuntime();
        // maxMemory is the heap limit, totalMemory is the heap currently reserved, and freeMemory
        // is the unused part of that reserve.
        maxMemory = rt.maxMemory();
        freeMemory = rt.freeMemory();
        totalMemory = rt.totalMemory();
    }

    public long getFreeMemory()
    {
        return freeMemory;
    }

    public long getFreeMemoryMb()
    {
        // Uses decimal megabytes with integer division, so 268435456 bytes gives 268.
        return getFreeMemory() / 1000000;
    }

    public List<JobBean> getJobs()
    {

        // The job list is built once. A later call returns the same list even if jobs have started
        // or finished since.
        if ( jobBeans == null )
        {
            jobBeans = new ArrayList<JobBean>();
            IJobManager jm = Job.getJobManager();
            // A null family matches every job known to the job manager.
            Job[] jobs = jm.find( null );
            Arrays.sort( jobs, JobSort );
            for ( Job job : jobs )
            {
                jobBeans.add( new JobBean( job ) );
            }
        }
        // An empty result is reported as null, so callers must test for null rather than for
        // emptiness.
        if ( jobBeans.isEmpty() )
        {
            return null;
        }
        else
        {
            return jobBeans;
        }
    }

    public long getMaxMemory()
    {
        return maxMemory;
    }

    public long getMaxMemoryMb()
    {
        return getMaxMemory() / 1000000;
    }

    /**
     * Lists one entry per address, so an interface with both an IPv4 and an IPv6 address appears
     * twice. Returns null if the interfaces cannot be read.
     */
    public List<Netif> getNetworkInterfaces()
    {

        List<Netif> addresses = new ArrayList<Netif>();
        Enumeration<NetworkInterface> e = null;
        try
        {
            e = NetworkInterface.getNetworkInterfaces();
        }
        catch ( SocketException x )
        {
            x.printStackTrace();
            return null;
        }
        while ( e.hasMoreElements() )
        {
            NetworkInterface ni = e.nextElement();
            Enumeration<InetAddress> e2 = ni.getInetAddresses();
            while ( e2.hasMoreElements() )
            {
                addresses.add( new Netif( ni, e2.nextElement() ) );
            }
        }
        return addresses;
    }

    public List<PropertyBean> getSystemProperties()
    {
        try
        {
            if ( sysProperties == null )
            {
                // System.getProperties() is a Hashtable and therefore a Dictionary, so it fits
                // getProperties. The result is cached after the first success.
                sysProperties = JvmBean.getProperties( System.getProperties() );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return sysProperties;
    }

    public Thread[] getThreads()
    {

        if ( threads == null )
        {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            ThreadGroup parent;
            // walk up to the root thread group
            for ( parent = tg.getParent(); parent.getParent() != null; parent = parent.getParent() )
            {
            }
            // activeCount() is only an estimate. enumerate() fills at most cnt slots, including
            // threads in all subgroups, so the array is trimmed to the number actually filled.
            int cnt = parent.activeCount();
            threads = new Thread[cnt];
            threads = Arrays.copyOf( threads, parent.enumerate( threads ) );
            // Sorting happens once, before caching, so every later call sees ThreadSort order.
            Arrays.sort( threads, ThreadSort );
        }
        // As with jobs, an empty thread array is reported as null.
        if ( threads == null || threads.length == 0 )
        {
            return null;
        }
        else
        {
            return threads;
        }
    }

    public long getTotalMemory()
    {
        return totalMemory;
    }

    public long getTotalMemoryMb()
    {
        return getTotalMemory() / 1000000;
    }

    public long getUsedMemory()
    {
        // Used memory is the reserved heap minus its free part. For example, 200 MB total and 50
        // MB free gives 150 MB used.
        return getTotalMemory() - getFreeMemory();
    }

    public long getUsedMemoryMb()
    {
        return getUsedMemory() / 1000000;
    }

    public boolean isLoopbackAddress( InetAddress address )
    {
        String ip = address.getHostAddress();
        return ip.startsWith( "127.0.0." ) || "localhost".equalsIgnoreCase( ip ); //$NON-NLS-1$
    }

    /**
     * Calls getThreads, getJobs, getNetworkInterfaces and getSystemProperties first, which fills
     * the cached fields, and then converts each result into a JSON array under its own key,
     * alongside the eight memory figures.
     */
    public JSONObject toJSON () throws JSONException
    {
        JSONObject json = new JSONObject();

        JSONObject jsonThread = null;
        JSONArray jsonThreads = new JSONArray();
        Thread[] threads = getThreads();

        JSONObject jsonJob = null;
        JSONArray jsonJobs = new JSONArray();
        List<JobBean> jobs = getJobs();

        JSONObject jsonNetif = null;
        JSONArray jsonNetifs = new JSONArray();
        List<Netif> netifs = getNetworkInterfaces();

        JSONObject jsonSysProperty = null;
        JSONArray jsonSysProperties = new JSONArray();
        List<PropertyBean> sysProperties = getSystemProperties();
        
        /* Build JSONArray of Threads */
        for( Thread thread : threads)
        {
            jsonThread = new JSONObject();
            jsonThread.put("name", thread.getName());
            jsonThread.put("priority", thread.getPriority());
            // Stores the ThreadGroup object itself; the JSON library decides how it is rendered.
            jsonThread.put("group", thread.getThreadGroup());
            jsonThread.put("alive", thread.isAlive());
            jsonThread.put("daemon", thread.isDaemon());
            jsonThreads.add(jsonThread);
        }
        
        /* Build JSONArray of Jobs */
        if (jobs != null)
        {
            for(JobBean job : jobs)
            {
                jsonJob = new JSONObject();
                jsonJob.put("name", job.getName());
                jsonJob.put("priority", job.getPriority());
                jsonJob.put("state", job.getState());
                jsonJob.put("classname", job.getClassname());
                jsonJob.put("system", job.isSystem());
                jsonJob.put("user", job.isUser());
                jsonJobs.add(jsonJob);
            }
        }
        
        /* Build JSONArray of Network Interfaces */
        for(Netif netif : netifs)
        {
            jsonNetif = new JSONObject();
            jsonNetif.put("address", netif.getHostAddress());
            jsonNetif.put("hostname", netif.getHostName());
            if(netif.isLoopback())
            {
                // The loopback flag is a display marker: "X" when set, an empty string when not.
                jsonNetif.put("loopback", "X");
            }
            else
            {
                jsonNetif.put("loopback", "");
            }
            jsonNetifs.add(jsonNetif);
        }
        
        /* Build JSONArray of System Properties */
        for(PropertyBean sysProperty : sysProperties)
        {
            jsonSysProperty = new JSONObject();
            jsonSysProperty.put("name", sysProperty.getName());
            // Each value is turned into a string, so the value must not be null.
            jsonSysProperty.put("value", (sysProperty.getValue()).toString());
            jsonSysProperties.add(jsonSysProperty);
        }
        
        /* Container for the above JSONArrays */
        json.put("maxMemory", getMaxMemory());
        json.put("maxMemoryMb", getMaxMemoryMb());
        json.put("usedMemory", getUsedMemory());
        json.put("usedMemoryMb", getUsedMemoryMb());
        json.put("freeMemory", getFreeMemory());
        json.put("freeMemoryMb", getFreeMemoryMb());
        json.put("totalMemory", getTotalMemory());
        json.put("totalMemoryMb", getTotalMemoryMb());
        json.put("threads", jsonThreads);
        json.put("jobs", jsonJobs);
        json.put("netifs", jsonNetifs);
        json.put("sysProperties", jsonSysProperties);

        return json;
    }
}
