/*
 * Manages scope elements inside a discovery scope set: creating one from a form, deleting one, and
 * starting a discovery job for one. Creation runs in two steps. doNew checks a create permission
 * and stores the scope set id in the form. doCreate then reads that id back, turns the chosen
 * option into an address, range or network scope and adds it to the set. _delete and _discover act
 * on the element named by the request's entity id, close their helpers in finally, and then
 * redirect back. Errors become flash messages, and a SecurityException is mapped to an
 * access-denied label.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.forms.Form;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Controls the edit scope pages on the discovery properties page.
 */
public class ScopesController extends FormController
    implements IModelApiConstants {

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
    "Example Vendor Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Vendor 2011";

  private static final String ADDRESS_TYPE = "address";

  private static final String NETWORK_TYPE = "network";

  private static final String RANGE_TYPE = "range";

  private static final String SCOPE_SET_ATTR = "scopeset";

  private static Log logger = Log.getLog(ScopesController.class);
  
  private static final String FORM_FILENAME =
    "/data/ScopesForm.xml";

  private static final String I18N_CREATED =
    "labelDiscoScopesCreated";

  private static final String I18N_NOT_CREATED =
    "labelDiscoScopesNotCreated";

  private static final String I18N_NOT_FOUND =
    "labelDiscoScopesNotFound";

  private static final String I18N_DELETED =
    "labelDiscoScopesDeleted";

  private static final String I18N_NOT_DELETED =
    "labelDiscoScopesNotDeleted";

  private static final String I18N_DISCO_STARTED =
    "labelDiscoScopesDiscoveryStarted";

  private static final String I18N_DISCO_NOT_STARTED =
    "labelDiscoScopesDiscoveryNotStarted";

  private static final String I18N_DISCO_NOTE =
    "labelDiscoScopesRunDiscoveryNote";

  private static final String I18N_SCOPE_SET_NOT_FOUND =
    "labelDiscoScopesScopeSetNotFound";

  /**
   * Cancels an add request by redirecting to the scope sets page.
   *
   * @param ctx
   *          the web context
   */
  @Override
  public void _cancel(IWebContext ctx) {
    // Cancelling returns to the scope sets controller.
    ctx.redirect().controller("scopesets");
  }

  /**
   * Deletes the given scope element.
   *
   * @param ctx
   *          the web context
   */
  public void _delete(IWebContext ctx) {
    // There is no explicit authorize here; any SecurityException raised in the try block is caught
    // below and shown as access denied.
    String pid = ctx.getEntityId();
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    try {
      ScopeElement scope = api.getScopeElement(pid);
      if (scope == null) {
        ctx.flash().error
          (ctx.bind(I18N_NOT_FOUND));
      } else {
        // The display name is read before deletion so the success message can still name the
        // element.
        String name = scope.getDisplayName();
        boolean b = api.deleteScopeElement(scope);
        // A false result is reported with the not-found label, the same as a missing element.
        if (b) {
          ctx.flash().info
            (ctx.bind(I18N_DELETED, name));
        } else {
          ctx.flash().error
            (ctx.bind(I18N_NOT_FOUND));
        }
      }
    } catch (ModelApiException e) {
      // Only the ModelApiException branch builds its message from the exception through
      // Messages.bind; the later branches use fixed labels.
      logger.error(Messages.bind(Messages.scope_error, pid), e);
      ctx.flash().error
        (Messages.bind(e, ctx.bind(I18N_NOT_DELETED)), e);
    } catch (SecurityException e) {
      logger.error(Messages.bind(Messages.scope_error, pid), e);
      ctx.flash().error
        (ctx.bind("labelAccessDenied"), e);
    } catch (Throwable t) {
      logger.error(Messages.bind(Messages.scope_error, pid), t);
      ctx.flash().error
        (ctx.bind(I18N_NOT_DELETED), t);
    } finally {
      api.close();
    }
    // Every path, including errors, ends with a redirect back, and the flash carries the outcome.
    ctx.redirect().back();
  }

  /**
   * Starts discovery for a given scope.
   *
   * @param ctx
   *          the web context
   */
  public void _discover(IWebContext ctx) {
    String pid = ctx.getEntityId();
    String user = getUserName(ctx);
    ModelApiHelper api = new ModelApiHelper();
    DiscoveryHelper disco = new DiscoveryHelper();
    // Both helpers are opened before the try and closed in its finally, api first and then disco.
    disco.open();
    api.open();
    try {
      ScopeElement scope = api.getScopeElement(pid);
      if (scope == null) {
        ctx.flash().error
          (ctx.bind(I18N_NOT_FOUND));
      } else {
        String name = scope.getDisplayName();
        // The user and the display name are given to the discovery job along with the scope
        // element itself.
        disco.startDiscoveryJob(user, name, scope);
        ctx.flash().info
          (ctx.bind(I18N_DISCO_STARTED, name));
      }
    } catch (SecurityException e) {
      logger.error(Messages.bind(Messages.scope_error, pid), e);
      ctx.flash().error
        (ctx.bind("labelAccessDenied"), e);
    } catch (Throwable t) {
      logger.error(Messages.bind(Messages.scope_error, pid), t);
      ctx.flash().error
        (ctx.bind(I18N_DISCO_NOT_STARTED), t);
    } finally {
      api.close();
      disco.close();
    }
    ctx.redirect().back();
  }

  /**
   * Transforms the contents of the form into a scope element.
   *
   * @param form
   *          the web form
   * @return a scope element, or null if the type is not recognised
   */
  private ScopeElement createScopeElementBean(Form form) {
    //This is how we get which type was entered
    String type = form.getString("option");

    // A type that is null or matches none of the three constants falls through to return null.
    if(ADDRESS_TYPE.equals(type))
    {
      String address = form.getString("aaddr");
      IpAddressScope iab = new IpAddressScope();
      String resolvedAddress = "";
      try {
        resolvedAddress = InetAddress.getByName(address).getHostAddress();
      } catch (UnknownHostException e) {
        logger.error("Unable to resolve", e);
        // The IllegalArgumentException is caught by the Throwable branch of doCreate and shown as
        // not created.
        throw new IllegalArgumentException("Unable to resolve " + address, e);
      }
      if (resolvedAddress.equals(address))
      {
        iab.setIpAddress(address);
        iab.setDisplayName(address);
      }
      else
      {
        iab.setIpAddress(resolvedAddress);
        iab.setDisplayName(address);
      }
      // The name is always the text as entered, never the resolved address.
      iab.setName(address);
      return iab;
    }
    else if(RANGE_TYPE.equals(type))
    {
      String startAddress = form.getString("rstart");
      String endAddress = form.getString("rend");
      String desc = form.getString("rdesc");
      IpRangeScope irb = new IpRangeScope();
      // Range and network values are copied from the form without any checking here.
      irb.setStart(startAddress);
      irb.setEnd(endAddress);
      irb.setName(desc);
      return irb;
    }

    else if(NETWORK_TYPE.equals(type))
    {
      String netAddress = form.getString("naddr");
      String desc = form.getString("ndesc");
      String mask = form.getString("nmask");
      IpNetworkScope inb = new IpNetworkScope();
      inb.setIpAddress(netAddress);
      inb.setSubnetMask(mask);
      inb.setName(desc);
      return inb;
    }


    // When this returns null, doCreate returns false without adding any flash message.
    return null;
  }
  /*
   * (non-Javadoc)
   *
   * @see com.ibm.servicestation.web.ui.controllers.FormController#doCreate(com.ibm.servicestation.web.IWebContext,
   *      com.ibm.servicestation.web.ui.forms.Form)
   */
  @Override
  protected boolean doCreate(IWebContext ctx, Form form) {
    ModelApiHelper api = new ModelApiHelper();
    api.open();
    try {
      String spid =
        form.getString(SCOPE_SET_ATTR);
      // A missing scope set id throws, and the Throwable branch below reports it as not created.
      if (spid == null)
        throw new IllegalArgumentException("Scope set missing");

      /*
       * Create the scope element
       */
      ScopeElement element = createScopeElementBean(form);
      // The element is built before the scope set lookup, so a host name that cannot be resolved
      // fails before the set is fetched.
      if (element == null) return false;
      ScopeSet scope = api.getScopeSet(spid);
      if (scope == null) {
        ctx.flash().error
          (ctx.bind(I18N_SCOPE_SET_NOT_FOUND));
        return false;
      }
      // For an address scope this is the entered text; createScopeElementBean sets no display name
      // on range or network scopes.
      String name = element.getDisplayName();
      api.addScopeElement(scope.getPid(), element);
      // Three info messages are queued in this order: created, discovery started, and the
      // discovery note.
      ctx.flash().info
        (ctx.bind(I18N_CREATED, name))
        .info
        (ctx.bind(I18N_DISCO_STARTED, name))
        .info
        (ctx.bind(I18N_DISCO_NOTE));
      // Redirects to the edit page of the scope set whose id came from the form, the same id
      // looked up above.
      ctx.redirect().controller("scopesets").action("edit").
        entityId(spid);
      return true;
    } catch (ModelApiException e) {
      logger.error(Messages.unexpected_error, e);
      ctx.flash().error
        (Messages.bind(e, ctx.bind(I18N_NOT_CREATED)), e);
    } catch (SecurityException e) {
      logger.error(Messages.unexpected_error, e);
      ctx.flash().error
        (ctx.bind("labelAccessDenied"), e);
    } catch (Throwable t) {
      logger.error(Messages.unexpected_error, t);
      ctx.flash().error
        (ctx.bind(I18N_NOT_CREATED), t);
    } finally {
      api.close();
    }
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.servicestation.web.ui.controllers.FormController#doNew(com.ibm.servicestation.web.IWebContext,
   *      com.ibm.servicestation.web.ui.forms.Form)
   */
  @Override
  protected void doNew(IWebContext ctx, Form form) {
    String scopeset = ctx.getEntityId();
    // The permission names this specific scope set, and a denial throws out of doNew because
    // nothing here catches it.
    UserContext.authorize
      (new ScopePermission("/admin/discovery/scopes", scopeset, Action.CREATE));
    // Stored in the form so doCreate can read it back under SCOPE_SET_ATTR.
    form.setValue(SCOPE_SET_ATTR, scopeset);
  }

  @Override
  protected String getFormFilename() {
    return FORM_FILENAME;
  }
}
