/*
 * Serves the AJAX commands of the inventory summary page: it authorizes each command by name, then
 * builds JSON payloads from the model held by the inventory summary job. _getInventory turns the
 * job's groups and types into a nested array with localized labels and counts. It also adds
 * warnings when counts are suspect or discovery is running. _getType pages through the objects of
 * the one type named by the entity id, sorts that page and returns its rows with the type's total.
 * A shared static loader supplies the type metadata returned with each page. Every handler sets
 * the response's success flag last, after adding its payload or error text.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.ObjectLoader;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.InventoryObjectBean;
import com.ibm.servicestation.web.ui.beans.InventorySummaryObjectDetailsBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.Paginator;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.jobs.InventorySummaryJob;
import com.ibm.servicestation.web.ui.reports.InventoryGroup;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;
import com.ibm.servicestation.web.ui.reports.InventoryType;

import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * View Inventory Summary action handler
 */
@SuppressWarnings("boxing")
public class InventorysummaryHandler extends AbstractHandler {

    /**
     * Constructor
     * 
     * @param controller
     *            The controller implementation
     */
    public InventorysummaryHandler( V2Controller controller ) {

        super(controller);

    }

    /**
     * Checks whether the current user may run the given command.
     */
    @Override
    public boolean authorizeCommand( final String command ) {

        // result starts false; getInfo is allowed outright, and three commands map to a permission
        // that is checked below. An unknown command keeps userPermission null, so it is refused
        // without any check.
        boolean result = false;
        UserPermission userPermission = null;
        switch (command) {
        case "getInfo":
            result = true;
            break;
        case "getInventory":
            userPermission = new UserPermission(
                    "/admin/registration", Action.READ );
            break;
        case "ajaxDownloadSummary":
            userPermission = new UserPermission(
                    "/inventorysummary/inventory", Action.EXECUTE );
            break;
        case "getType":
            userPermission = new UserPermission(
                    "/inventorysummary/inventory", Action.EXECUTE );
            break;
        default:
            result = false;
        }
        // UserContext.authorize reports a refusal by throwing AccessControlException, which
        // becomes false here. ajaxDownloadSummary and getType need the same resource and action.
        if ( !result && userPermission != null ) {
            try {
                UserContext.authorize( userPermission );
                result = true;
            }
            catch ( AccessControlException ace ) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The Log instance.
     */
    private static final Log logger = Log.getLog( MethodHandles.lookup()
            .lookupClass() );

    /** The input/output key. */
    private static final String OBJECT_ATTR = "object";

    /**
     * Context attribute key under which _getInventory stores the already-bound "generation in
     * progress" message.
     */
    private static final String STATE_ATTR = "state";

    private static final String I18N_GENERATION_IN_PROGRESS = "labelInventorySummaryGenerationInProgress";

    private static final String I18N_NOT_ACQUIRED = "labelInventorySummaryNotAcquired";

    private static final String I18N_OBJS_NOT_ACQUIRED = "labelInventorySummaryTypeObjectsNotAcquired";

    private static final String I18N_CNTS_NOT_ACQUIRED = "labelInventorySummaryCountsNotAcquired";

    private static final String I18N_DISCO_ACTIVE = "labelInventorySummaryDiscoveryActive";

    /**
     * Matches either the literal prefix "${i18n." or any closing brace, so a placeholder such as
     * "${i18n.labelX}" is cut down to the bare key "labelX" for ctx.bind to resolve.
     */
    private static final String PATTERN_LABEL_REPLACE = "(\\$\\{i18n\\.|\\})";

    /**
     * _getInfo - gets info for the Inventory Summary page
     * 
     * @param ajaxResponse
     *            - Contains json summary data for the UI.
     */
    public void _getInfo( final AjaxResponse ajaxResponse ) {

        boolean success = true;

        final IWebContext ctx = getWebContext();

        // The entity id names the object whose details are loaded and returned under "object".
        final String id = ctx.getEntityId();

        try {
            final InventorySummaryObjectDetailsBean summary = InventorySummaryObjectDetailsBean.getObject( id );

            ajaxResponse.addPayload( "object", summary.toJSON() );

        }
        catch ( final Throwable t ) {
            // Any Throwable is only logged and reported through the false success flag; no error
            // text and no payload reach the response.
            logger.error( NLS.bind( Messages.inventory_object_error,
                    "" ), t ); //$NON-NLS-1$

            success = false;
        }

        ajaxResponse.setSuccess( success );
    }

    /**
     * _getInventory - Get Inventory Summary for the Inventory Summary page
     * 
     * @param ajaxResponse
     *            - Contains json summary data for the UI.
     */
    public void _getInventory( final AjaxResponse ajaxResponse ) {

        boolean success = true;
        final IWebContext ctx = getWebContext();

        try {
            final InventorySummaryJob job = InventorySummaryJob.getJob();
            assert job != null;
            // The job's summary may be null, so each use below checks for it first.
            final InventoryObjectsModel summary = job.getSummary();
            JSONArray jsonArray = new JSONArray();
            JSONArray jsonArrayType = null;
            JSONObject jsonGroup = null, jsonType = null;
            String label;

            // Groups and the collection timestamp are sent only when a summary with at least one
            // type exists. Disclaimers and the in-progress notice can still be added without them.
            if ( summary != null && summary.getTypes().size() > 0 ) {
                for ( final InventoryGroup group : summary.getGroups() ) {
                    // Each raw label has its i18n placeholder syntax stripped before binding, so
                    // the UI receives localized text rather than keys.
                    label = ctx.bind( group.getLabel()
                            .trim()
                            .replaceAll(
                                    InventorysummaryHandler.PATTERN_LABEL_REPLACE,
                                    "" ) );

                    jsonGroup = new JSONObject();
                    jsonGroup.put( "name", group.getName() );
                    jsonGroup.put( "icon", group.getIconName() );
                    jsonGroup.put( "label", label );
                    jsonArrayType = new JSONArray();

                    for ( final InventoryType type : group.getTypes() ) {
                        // The type's object count is appended to its label, so a label bound to
                        // "Servers" with a count of 12 becomes "Servers (12)".
                        label = ctx.bind( type.getLabel()
                                .trim()
                                .replaceAll(
                                        InventorysummaryHandler.PATTERN_LABEL_REPLACE,
                                        "" ) )
                                + " (" + type.getCount() + ")";

                        jsonType = new JSONObject();
                        jsonType.put( "name", type.getName() );
                        jsonType.put( "icon", type.getIconName() );
                        jsonType.put( "label", label );

                        jsonArrayType.put( jsonType );
                    }

                    jsonGroup.put( "types", jsonArrayType );
                    jsonArray.put( jsonGroup );
                }

                ajaxResponse.addPayload( "inventoryGroups", jsonArray );
                ajaxResponse.addPayload( "collectedOnTS",
                        summary.getCollectedOnTS() );
            }

            if ( summary != null ) {
                addDisclaimers( ajaxResponse, ctx, summary );
            }

            // summary generation is still in progress
            if ( job.getState() == Job.RUNNING ) {
                // The message is bound once and then both kept on the context and sent as an info
                // message. Data from an earlier summary may still be shown alongside it.
                final String msg = ctx.bind( InventorysummaryHandler.I18N_GENERATION_IN_PROGRESS );
                ctx.setAttribute( InventorysummaryHandler.STATE_ATTR, msg ); // already
                // bound
                // message
                ajaxResponse.info( msg );
            }

        }
        catch ( final Throwable t ) {
            // Payloads added before the failure stay in the response, which also gets the
            // localized "not acquired" error.
            logger.error( Messages.unexpected_error, t );
            success = false;
            ajaxResponse.error( ctx.bind( InventorysummaryHandler.I18N_NOT_ACQUIRED ) );
        }
        ajaxResponse.setSuccess( success );
    }

    /**
     * A static, shared ObjectLoader whose load() builds a new InventoryObjectsModel. _getType
     * reads type metadata through loader.getObject() rather than from the job.
     */
    private static ObjectLoader<InventoryObjectsModel> loader = new ObjectLoader<InventoryObjectsModel>(
            new Duration( 0, 0, 0, 30 ) ) {

        @Override
        protected InventoryObjectsModel load() throws Exception {

            return InventoryObjectsModel.load();
        }
    };

    /**
     * _getType - Get one InventoryType for the Inventory Summary page
     * 
     * @param ajaxResponse
     *            - Contains json summary data for the ui.
     */
    public void _getType( final AjaxResponse ajaxResponse ) {

        boolean success = true;
        final IWebContext ctx = getWebContext();

        // page and entriesPerPage fall back from context parameters to HTTP request parameters.
        // orderBy and ascending are read only from the context.
        final String pPage = ctx.getParameter( "page" ) != null
                ? ctx.getParameter( "page" )
                : getHttpParameter( "page" );
        final String pEntriesPerPage = ctx.getParameter( "entriesPerPage" ) != null
                ? ctx.getParameter( "entriesPerPage" )
                : getHttpParameter( "entriesPerPage" );
        final String pOrderBy = ctx.getParameter( "orderBy" );
        final String pAscending = ctx.getParameter( "ascending" );
        // Only a value that Boolean.parseBoolean accepts as true sorts ascending. A missing or any
        // other value sorts descending once orderBy is given.
        final Boolean ascending = ( pAscending != null && Boolean.parseBoolean( pAscending ) );

        // The collator follows the user's locale, so names sort by that locale's rules rather than
        // by raw character codes.
        final Collator collator = Collator.getInstance( UserContext.getLocale() );

        // Holds one row's display name, last-modified text and pid, so the page can be sorted
        // before it is turned into JSON.
        class DataEntry {
            public String name;

            public String lastModified;

            public String pid;

            public DataEntry(final String name,final String lastModified,final String pid){

                this.name = name;
                this.lastModified = lastModified;
                this.pid = pid;
            }

        }

        List<DataEntry> list = new ArrayList<>();

        // Defaults apply when the parameters are absent: first page, 15 entries per page.
        int page = 1;
        int entriesPerPage = 15;
        try {
            if ( pPage != null )
                page = Integer.parseInt( pPage, 10 );

            if ( pEntriesPerPage != null )
                entriesPerPage = Integer.parseInt( pEntriesPerPage, 10 );
        }
        catch ( final NumberFormatException nfe ) {
            // A non-numeric page or page size skips all fetching. The response then carries only a
            // false success flag, with no error message.
            success = false;
            logger.error( "Invalid parameters." );
        }

        if ( success ) {
            int total = 0;

            // Zero-based offset of the first row: page 3 at 15 entries per page gives 30, and the
            // fetch below then asks to start at 31.
            final int from = ( page - 1 ) * entriesPerPage; // zero relative

            List<InventoryObject> entries = null;

            final JSONArray jsonEntries = new JSONArray();

            final String dsn = ctx.getEntityId();

            final InventorySummaryJob job = InventorySummaryJob.getJob();

            final InventoryObjectsModel summary = job.getSummary();

            if ( dsn != null ) {

                try {
                    // Any exception from looking up the type, fetching, or building the JSON is
                    // caught below and reported as objects not acquired.
                    final InventoryType it = summary.getTypeByName( dsn );

                    // total is the type's count from the job summary, not the number of rows on
                    // this page, so the UI can work out how many pages there are.
                    total = it.getCount();

                    final String typeLabel = it.getLabel();

                    // Create a paginator based on the dsn
                    final Paginator<InventoryObject> paginator = new Paginator<InventoryObject>() {

                        // Each call opens a fresh ModelApiHelper and requests count objects of the
                        // dsn type from position start. The finally block closes the helper even
                        // when the query throws.
                        @Override
                        protected List<InventoryObject> fetch( final int start,
                                final int count ) throws Exception {

                            final ResultsProperties props = new ResultsProperties();
                            props.setPosition( start );
                            props.setFetchSize( count );

                            final ModelApiHelper api = new ModelApiHelper();
                            api.open();

                            try {
                                return api.getInventoryObjects( null,
                                        dsn,
                                        props );
                            }
                            finally {
                                api.close();
                            }

                        } // fetch

                    }; // Paginator

                    // The start is passed as from + 1, one more than the zero-based offset, and
                    // both values are passed as strings.
                    paginator.fetch( String.valueOf( from + 1 ),
                            String.valueOf( entriesPerPage ) );

                    // The "type" payload comes from the loader's model, while total and typeLabel
                    // come from the job's summary.
                    final InventoryObjectsModel model = loader.getObject();
                    ajaxResponse.addPayload( "type",
                            model.getTypeByName( dsn ) );

                    entries = paginator.getResults();

                    for ( final InventoryObject entry : entries ) {

                        final InventoryObjectBean ioBean = new InventoryObjectBean( entry );

                        if ( ioBean != null ) {
                            String deviceName = null;

                            // The raw, unbound label is compared with the placeholder text.
                            // Objects of that type are named by their "fqdn" property, falling
                            // back to the entry name, while every other type uses the bean's
                            // display name.
                            if ( typeLabel.equals( "${i18n.labelInventorySummaryStorageSubsystemSVC}" ) ) {
                                final Map<String, String> inventoryObjectProperties = entry.getProperties();
                                final String fqdn = inventoryObjectProperties.get( "fqdn" );
                                if(fqdn != null) {
                                    deviceName = fqdn;
                                } else {
                                    deviceName = entry.getName();
                                }
                            }
                            else {
                                deviceName = ioBean.getDisplayName();
                            }

                            list.add( new DataEntry( deviceName,
                                    ioBean.getLastModifiedTS(), ioBean.getPid() ) );

                        }
                    }

                    // Only the rows of the current page are sorted, after fetching. lastModified
                    // is compared as text by the collator. An orderBy other than "name" or
                    // "lastModified" makes every comparison 0, leaving the fetched order.
                    if ( pOrderBy != null ) {
                        final Comparator<DataEntry> comparator = new Comparator<DataEntry>() {
                            @Override
                            public int compare( final DataEntry a,
                                    final DataEntry b) {

                                int result = 0;
                                if ( pOrderBy.equals( "name" ) ) {
                                    result = collator.compare( a.name,
                                            b.name );
                                }
                                else if ( pOrderBy.equals( "lastModified" ) ) {
                                    result = collator.compare( a.lastModified,
                                            b.lastModified );
                                }

                                // return the inverse for descending
                                return result * ( ascending.booleanValue() ? 1 : -1 );
                            }
                        };

                        // Collections.sort is stable, so rows that compare equal keep their
                        // fetched order.
                        Collections.sort( list,
                                comparator );
                    }

                    for ( final DataEntry entry : list ) {
                        jsonEntries.add( inventorySummaryEntryToJSON( entry.name,
                                entry.lastModified, entry.pid ) );
                    }

                    ajaxResponse.addPayload( "entries",
                            jsonEntries );
                    ajaxResponse.addPayload( "total",
                            total );

                }
                catch ( final Exception e ) {

                    success = false;
                    ajaxResponse.error( ctx.bind( I18N_OBJS_NOT_ACQUIRED ) );
                }
            }
            else {
                // A missing entity id is reported with fixed, non-localized text.
                ajaxResponse.error( "Missing entity id" );
                success = false;
            }

        }

        ajaxResponse.setSuccess( success );
    }

    /**
     * Add any disclaimers based on the state of the inventory summary
     * 
     * @param response
     *            The ajax response to put info into.
     * @param ctx
     *            The context to bind the I18N strings
     * @param summary
     *            The summary object to retrieve state from.
     */
    @SuppressWarnings("static-method")
    private void addDisclaimers( final AjaxResponse response,
            final IWebContext ctx, final InventoryObjectsModel summary ) {
        // A summary flagged as suspect gets a localized warning that its counts may be incomplete.
        if ( summary.isResultsSuspect() )
            response.warn( ctx.bind( I18N_CNTS_NOT_ACQUIRED ) );

        // If discovery is active then we need to add that warning
        final DiscoveryHelper disco = new DiscoveryHelper();
        // The helper must be opened before it is queried, and the finally block closes it even if
        // the query throws.
        disco.open();

        try {
            if ( disco.isAnyJobsRunning() )
                response.warn( ctx.bind( I18N_DISCO_ACTIVE ) );
        }
        finally {
            disco.close();
        }
    }

    /**
     * Generate JSON for an inventory summary entry.
     * 
     * @param name
     *            The name of the Inventory device
     * @return JSONObject to add to JSON response
     */
    public JSONObject inventorySummaryEntryToJSON( final String name, final String lastModified, final String pid ) {
        // If a put fails, the JSONException is logged and the object is still returned, possibly
        // without the keys after the failing put.
        JSONObject jsonEntry = null;

        jsonEntry = new JSONObject();

        try {
            jsonEntry.put( "displayName",
                    name );

            jsonEntry.put( "lastModifiedTS", lastModified );

            jsonEntry.put( "pid", pid );

        }
        catch ( final JSONException jsonException ) {
            logger.error( Messages.log_error,
                    jsonException );
        }

        return jsonEntry;
    }
}
