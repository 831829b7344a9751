/*
 * Serves the inventory cleanup archives as JSON. authorizeCommand admits only getArchiveList, and
 * _getArchiveList opens a ModelApiHelper, fetches the archives and turns each one's JSON report
 * into an object tagged with its pid. It then adds the array to the response. Any error marks the
 * response failed with a localized message, and the helper is closed whenever it was created.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * The inventory cleanup archive handler, providing the list of inventory cleanup archives.
 *
 */
public class InventorycleanuparchiveHandler extends AbstractHandler{
    /** The Constant COPYRIGHT. */
    public static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    /** The Constant logger. */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String I18N_ICA_NOT_ACQUIRED = "labelInventoryCleanupArchivesNotAcquired";
    public static final String REFRESH_DELAY_ATTR = "refreshDelay";
    private static final String ATTR_ICA_LIST = "icaList";

    public InventorycleanuparchiveHandler(V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(String command) {
        boolean result = false;
        // Only getArchiveList is accepted, with no login or permission check; every other command
        // is refused.
        switch (command){
            case "getArchiveList":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void _getArchiveList(final AjaxResponse ajaxResponse){
        boolean success = true;
        final IWebContext ctx = getWebContext();

        ModelApiHelper api = null;
        List<InventoryCleanupArchive> icaList = null;
        try {
            api = new ModelApiHelper();
            api.open();
            icaList = api.getInventoryCleanupArchives(null, null);

            JSONArray elements = new JSONArray();
            JSONObject element = null;
            for (InventoryCleanupArchive icaElement : icaList) {
                // Each element starts from the archive's stored JSON report, so its keys pass
                // through unchanged; a pid key already in the report is overwritten on the next
                // line.
                element = new JSONObject(icaElement.getJSONReport());
                element.put("pid", icaElement.getPid());
                elements.put(element);
            }
            ajaxResponse.addPayload(ATTR_ICA_LIST, elements);
        }catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_ICA_NOT_ACQUIRED));
        } finally {
            // api stays null if the constructor threw; a failure to close is only logged and does
            // not change success.
            if (api != null)
				try {
					api.close();
				} catch (Exception e) {
					logger.error("API could not be closed.",e);
				}
        }
        ajaxResponse.setSuccess(success);
    }
}
