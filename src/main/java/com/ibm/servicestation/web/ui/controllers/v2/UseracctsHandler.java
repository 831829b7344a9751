/*
 * Serves the AJAX commands behind user account administration: paged listing, reading one account,
 * listing groups, creating, updating and deleting accounts. authorizeCommand maps each command
 * name to a permission on the "/admin/user/accounts" resource, and the mutating commands also
 * restrict the HTTP method to POST. Each _ handler reads HTTP parameters or the context entity id,
 * works through UserAccountBean and UserGroupBean, then fills the AjaxResponse with payload, info
 * or error messages and a success flag. Create and update share retrieveUserFromHttpRequest,
 * isDuplicate and the CheckPassword checks. The delete handlers also tear down the session when
 * the deleted account is the caller's own.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Redirect;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.UserAccountBean;
import com.ibm.servicestation.web.ui.beans.UserGroupBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckConflictingChoices;
import com.ibm.servicestation.web.ui.validation.CheckPassword;

import java.lang.invoke.MethodHandles;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class UseracctsHandler extends AbstractHandler {

	/**
	 * Logger keyed to this class, found through MethodHandles so the class literal is not
	 * repeated.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	/**
	 * Payload key under which _getInfo places the JSON built by toJSON.
	 */
	private static final String OBJECT_ATTR = "object";

	// Messages...
	private static final String I18N_UPDATED = "labelUserAccountUpdated";
	/**
	 * Message keys resolved through the web context's bind, some with the account name as
	 * argument.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelUserAccountNotAcquired";
	private static final String I18N_NOT_UPDATED = "labelUserAccountNotUpdated";
	private static final String I18N_NOT_CREATED = "labelUserAccountNotCreated";
	private static final String I18N_DELETED = "labelUserAccountDeleted";
	private static final String I18N_NOT_DELETED = "labelUserAccountNotDeleted";

	// Parameter names..
	private static final String PARAM_USER_ACCT_ID = "pid";

	/**
	 * Request parameter names for the account form; they must match the field names the client
	 * posts.
	 */
	private static final String NAME = "name";
	private static final String FULL_NAME = "fullName";
	private static final String DESC = "descField";
	private static final String PASSWORD = "newPasswordField";
	/**
	 * Only the presence of this parameter matters; any value marks the account disabled in
	 * retrieveUserFromHttpRequest.
	 */
	private static final String ACCT_DISABLED = "passwordOptions1";
	private static final String MEMBER_OF = "group";
	private static final String I18N_CREATED = "labelUserAccountCreated";

	public UseracctsHandler(V2Controller controller) {
		super(controller);
	}

	@Override
	public boolean authorizeCommand(String command) {
		// Starts false, so the method denies unless a listed command's permission check completes
		// without throwing.
		boolean authorized = false;
		if (isUserLoggedIn()) {
			try {
				UserPermission permission = null;
				// Read commands need READ; delete, update and create need DELETE, UPDATE and
				// CREATE and also limit the request to POST. Any other command leaves permission
				// null and is refused.
				switch (command) {
					case "getInfo":
						permission = new UserPermission("/admin/user/accounts", Action.READ);
						break;
					case "getUserAccts":
						permission = new UserPermission("/admin/user/accounts", Action.READ);
						break;
					case "getUserGrps":
						permission = new UserPermission("/admin/user/accounts", Action.READ);
						break;
					case "getUserAcct":
						permission = new UserPermission("/admin/user/accounts", Action.READ);
						break;
					case "deleteUserAcct":
						permission = new UserPermission("/admin/user/accounts", Action.DELETE);
						setHttpAuthorizedMethods("POST");
						break;
					case "putUserAcct":
						permission = new UserPermission("/admin/user/accounts", Action.UPDATE);
						setHttpAuthorizedMethods("POST");
						break;
					case "postUserAcct":
						permission = new UserPermission("/admin/user/accounts", Action.CREATE);
						setHttpAuthorizedMethods("POST");
						break;
					default:
						break;
				}
				if (permission != null) {
					// Denial surfaces as an exception, caught below, so authorized is only set
					// when this call returns normally.
					UserContext.authorize(permission);
					authorized = true;
				}
			} catch (Exception e) {
				// Any failure, including a denied permission, is logged with the command and
				// leaves the result false.
				logger.warn("Unauthorized (command: " + command + ").", e);
			}
		}
		return authorized;
	}

	/**
	 * Lists every group as {name, pid} under "userAcctGroup", for example to fill the membership
	 * choices on the account form.
	 */
	public void _getUserGrps(AjaxResponse ajaxResponse) {
		boolean success = true;
		UserGroupBean userGroupBean = new UserGroupBean();
		JSONArray jsonUserAcct = new JSONArray();
		JSONObject jsonUserAcctGroup = null;
		Iterable<UserGroupBean> allGroups = UserGroupBean.getGroups();
		Iterator<UserGroupBean> groupIterator = allGroups.iterator();
		while (groupIterator.hasNext()) {
			try {
				userGroupBean = groupIterator.next();
				jsonUserAcctGroup = new JSONObject();
				jsonUserAcctGroup.put("name", userGroupBean.getName());
				jsonUserAcctGroup.put("pid", userGroupBean.getPid());

				jsonUserAcct.add(jsonUserAcctGroup);
			} catch (JSONException jsonException) {
				// A JSON failure on one group marks the response failed but the loop still adds
				// the remaining groups.
				success = false;
			}

		}
		ajaxResponse.addPayload("userAcctGroup", jsonUserAcct);
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Builds one page of the account table. It loads every account, optionally sorts by a column,
	 * cuts the page, and reports the full count as "total".
	 */
	public void _getUserAccts(AjaxResponse ajaxResponse) {
		boolean success = true;

		// retrieve parameters...
		int page = Integer.parseInt(getHttpParameter("page"), 10);
		int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
		boolean sort = (getHttpParameter("orderBy") != null);
		String orderBy = sort ? getHttpParameter("orderBy") : null;
		// ascending stays null when no orderBy is sent; the comparator reads it only when sorting
		// is requested.
		Boolean ascending = sort ? Boolean.parseBoolean(getHttpParameter("ascending")) : null;

		// get collator...
		Collator collator = java.text.Collator.getInstance(UserContext.getLocale());

		// calculate first and last entries...
		int firstIndex = entriesPerPage * (page - 1);
		int lastIndex = firstIndex + entriesPerPage - 1;

		JSONObject jsonObject;
		JSONArray jsonEntries = new JSONArray();

		// define class to manage data...
		class DataEntry {
			public String userId;
			public String fullName;
			public String description;
			public String passwordAge;
			public String pid;

			public DataEntry(String userId, String fullName, String description, int passwordAge, String pid) {
				this.userId = (userId != null) ? userId : "";
				this.fullName = (fullName != null) ? fullName : "";
				this.description = (description != null) ? description : "";
				this.passwordAge = passwordAge + "";
				this.pid = pid;
			}
		}

		// load list of entries...
		List<DataEntry> list = new ArrayList<DataEntry>();
		Iterable<UserAccountBean> userAccts = UserAccountBean.getAccounts();
		Iterator<UserAccountBean> acctIterator = userAccts.iterator();
		while (acctIterator.hasNext()) {
			UserAccountBean bean = acctIterator.next();
			list.add(new DataEntry(bean.getName(), bean.getFullName(), bean.getDescription(),
					bean.getCurrentPasswordAge(), bean.getPid()));
		}

		// calculate last item...
		if (lastIndex > list.size() - 1) {
			lastIndex = list.size() - 1;
		}

		// order as necessary...
		if (orderBy != null) {
			Comparator<DataEntry> comparator = new Comparator<DataEntry>() {

				@Override
				public int compare(DataEntry first, DataEntry second) {

					// get the comparison for the current sorting column...
					int result = 0;
					// An unrecognised orderBy leaves result 0, so every pair compares equal and
					// the loaded order stays as it is.
					if (orderBy.equals("userid")) {
						result = collator.compare(first.userId, second.userId);
					} else if (orderBy.equals("fullname")) {
						result = collator.compare(first.fullName, second.fullName);
					} else if (orderBy.equals("desc")) {
						result = collator.compare(first.description, second.description);
					} else if (orderBy.equals("passwordage")) {
						result = collator.compare(first.passwordAge, second.passwordAge);
					}

					// negate result if in descending order...
					result = result * ((ascending.booleanValue()) ? 1 : -1);

					// done...
					return result;
				}
			};
			Collections.sort(list, comparator);
		}

		// create list...
		List<DataEntry> subList = pageEntries(list, firstIndex, lastIndex);
		Iterator<DataEntry> dataEntryIterator = subList.iterator();
		jsonObject = null;

		while (dataEntryIterator.hasNext()) {
			DataEntry dataEntry = dataEntryIterator.next();
			try {
				jsonObject = new JSONObject();
				jsonObject.put("userid", dataEntry.userId);
				jsonObject.put("fullname", dataEntry.fullName);
				jsonObject.put("desc", dataEntry.description);
				jsonObject.put("passwordage", dataEntry.passwordAge);
				jsonObject.put("pid", dataEntry.pid);

				jsonEntries.add(jsonObject);

			} catch (JSONException jsonException) {
				success = false;
			}
		}
		ajaxResponse.addPayload("entries", jsonEntries);
		// The total is the size of the whole list, which the client needs to count pages.
		ajaxResponse.addPayload("total", list.size());
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns one account's form fields and its groups, looked up by the entity id from the web
	 * context.
	 */
	public void _getUserAcct(AjaxResponse ajaxResponse) {
		boolean success = true;

		// retrieve parameters...
		IWebContext ctx = getWebContext();
		String pid = ctx.getEntityId();
		try {
			if (pid == null) {
				// Thrown on purpose so a missing id takes the same error path as a failed lookup
				// and yields the not-acquired message.
				throw new NullPointerException("User account PID not provided.");
			}

			UserAccountBean userAccountBean = UserAccountBean.getAccountByPid(pid);
			Iterable<UserGroupBean> userGroups = UserGroupBean.getGroupsByUserPid(pid);

			// Null bean fields are sent as empty strings so the form always receives text.
			ajaxResponse.addPayload("name", (userAccountBean.getName() != null) ? userAccountBean.getName() : "");
			ajaxResponse.addPayload("fullName",
					(userAccountBean.getFullName() != null) ? userAccountBean.getFullName() : "");
			ajaxResponse.addPayload("descField",
					(userAccountBean.getDescription() != null) ? userAccountBean.getDescription() : "");

			// passwordOptions1 is added only when the wrapped account carries ACCOUNT_DISABLED;
			// otherwise the key is absent, not false.
			if ((userAccountBean.getWrapped() != null) && (userAccountBean.getWrapped().getOptions() != null)
					&& (userAccountBean.getWrapped().getOptions().contains(AccountOption.ACCOUNT_DISABLED))) {
				ajaxResponse.addPayload("passwordOptions1", true);
			}
			ajaxResponse.addPayload("pid", userAccountBean.getPid());

			JSONObject jsonUserAcctGroup = null;
			JSONArray jsonUserAcctGroups = new JSONArray();

			Iterator<UserGroupBean> groupIterator = userGroups.iterator();
			ajaxResponse.addPayload("groups", jsonUserAcctGroups);

			while (groupIterator.hasNext()) {
				try {
					UserGroupBean userGroupBean = groupIterator.next();
					jsonUserAcctGroup = new JSONObject();
					jsonUserAcctGroup.put("name", userGroupBean.getName());
					jsonUserAcctGroup.put("pid", userGroupBean.getPid());
					jsonUserAcctGroups.add(jsonUserAcctGroup);

					ajaxResponse.addPayload("groups", jsonUserAcctGroups);
				} catch (JSONException jsonException) {
					success = false;
				}
			}
		} catch (Throwable t) {
			// Any failure, including the lookup or a null bean, reports the not-acquired message
			// and attaches the throwable to the response.
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			ajaxResponse.error(getWebContext().bind(I18N_NOT_ACQUIRED));
			ajaxResponse.setException(t);
			success = false;
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Deletes the account named by the entity id and logs the caller out when that account is
	 * their own.
	 */
	public void _deleteUserAcct(AjaxResponse ajaxResponse) {
		boolean success = true;
		// retrieve parameters...
		IWebContext ctx = getWebContext();
		String pid = ctx.getEntityId();
		boolean selfDelete = false;

		try {
			UserAccountBean account = UserAccountBean.getAccountByPid(pid);
			// Pid "00" is always refused: the bare exception routes it to the not-deleted error
			// before delete is reached.
			if ("00".equals(pid)) {
				throw new Exception();
			}

			account.delete();
			// Checked after a successful delete by comparing the logged-in user's name with the
			// deleted account's name.
			selfDelete = getUserName().equals(account.getName());
			ajaxResponse.info(ctx.bind(I18N_DELETED, account.getName()));
		} catch (Throwable t) {
			success = false;
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			// The throwable itself is passed as the message argument.
			ajaxResponse.error(ctx.bind(I18N_NOT_DELETED, t));
		}

		// The session is torn down even when invalidation fails: the principal, the authorization
		// attributes and the thread's UserContext authorization are cleared anyway.
		if (selfDelete) {
			// invalidate session...
			HttpSession session = ctx.getSession();

			try {
				session.invalidate();
			} catch (Throwable t) {
				success = false;
				logger.debug("Unexpected error invalidating session: " + t, t);
			}
			ctx.setAttribute("userPrincipal", null);
			ctx.setAttribute("userAuthorization", null);
			UserContext.setAuthorization(null);
			// Tells the client the caller's own account is gone so it can leave the logged-in
			// view.
			ajaxResponse.addPayload("logout", true);
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Returns the toJSON form of the account with the entity id under "object".
	 */
	public void _getInfo(AjaxResponse ajaxResponse) {
		boolean success = true;

		// retrieve parameters...
		IWebContext ctx = getWebContext();
		String id = ctx.getEntityId();

		try {
			UserAccountBean userAccount = UserAccountBean.getAccountByPid(id);
			ajaxResponse.addPayload(OBJECT_ATTR, toJSON(userAccount));
		} catch (Throwable t) {
			// The failure is only logged; the response gets no error message, just success false.
			logger.error(NLS.bind(Messages.inventory_object_error, ""), t);
			success = false;
		}
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Parameter-driven variant of delete that ends in a redirect instead of a logout payload.
	 */
	public void _deleteUserAccts(AjaxResponse ajaxResponse) {
		boolean success = false; // always redirect...
		boolean selfDelete = false;

		// retrieve parameters...
		String pid = getHttpParameter(PARAM_USER_ACCT_ID);
		String name = getHttpParameter(NAME);

		// get context...
		IWebContext ctx = getWebContext();
		try {
			UserAccountBean account = UserAccountBean.getAccountByPid(pid);
			if ("00".equals(pid)) {
				throw new Exception();
			}
			account.delete();
			// Self-delete is detected by comparing the posted name parameter, not the session
			// user, with the deleted account's name.
			selfDelete = name.equals(account.getName());
			ajaxResponse.info(ctx.bind(I18N_DELETED, account.getName()));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			ajaxResponse.error(getWebContext().bind(I18N_NOT_DELETED));
		}

		// build next page redirect...
		Redirect redirect = ctx.redirect();
		// After deleting one's own account the redirect goes to the admin login action; otherwise
		// it returns to the previous page.
		if (selfDelete) {
			// invalidate session...
			HttpSession session = ctx.getSession();

			try {
				session.invalidate();
			} catch (Throwable t) {
				logger.debug("Unexpected error invalidating session: " + t, t);
			}
			ctx.setAttribute("userPrincipal", null);
			ctx.setAttribute("userAuthorization", null);
			UserContext.setAuthorization(null);
			redirect.action("login").controller("admin");
		} else {
			redirect.back();
		}
		ajaxResponse.setSuccess(success);
		logger.debug("...credential deletion finished (success: " + success + ").");
	}

	/**
	 * Updates an existing account in stages: copy form values, check for a name clash, check the
	 * pid "00" group rule, validate any new password, then save and audit. Each stage runs only if
	 * every earlier stage passed.
	 */
	public void _putUserAcct(AjaxResponse ajaxResponse) {
		logger.debug("Updating user account...");
		boolean success = true;

		// get context
		IWebContext ctx = getWebContext();
		String pid = getHttpParameter(PARAM_USER_ACCT_ID);

		try {
			UserAccountBean bean = UserAccountBean.getAccountByPid(pid);
			// Captured before the request values are copied in, so a rename can be told apart from
			// keeping the same name.
			String originalUsername = bean.getName();

			// Writes the form values into the bean's wrapped UserAccount in place; a null result
			// means a conflict or a parameter error, reported as not updated.
			if (retrieveUserFromHttpRequest(ajaxResponse, bean.getWrapped(), ctx) != null) {
				String submittedUsername = bean.getName();
				if (bean != null) {
					// The duplicate scan runs only on a rename, so keeping one's own name never
					// matches oneself.
					if (!originalUsername.equals(submittedUsername) && isDuplicate(submittedUsername)) {
						success = false;
						ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
						logger.error("Duplicated user :" + bean.getName() + "");
					}

					if (success) {

						// check if admin is not in admin group will not allow them to remove the admin
						// group
						// only has one user
						if ("00".equals(pid)) {
							List<String> groupPids = bean.getWrapped().getGroupPids();
							boolean inAdministratorGroup = false;
							for (String groupPid : groupPids) {
								if ("10".equals(groupPid)) {
									inAdministratorGroup = true;
									break;
								}
							}

							if (!inAdministratorGroup) {
								success = false;
								ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
								logger.error("admin user is not allowed to remove");
							}
						}

						// check is password, must observer rule
						if (success) {
							// check for any password update
							String password = getHttpParameter(PASSWORD);
							// A blank or whitespace-only field becomes null, meaning no password
							// change.
							password = (password == null || password.trim().isEmpty()) ? null : password;
							// Strength is checked first; the user-name check runs only if that
							// passes, so at most one message comes back.
							String validation = CheckPassword.instance().validate(password, Locale.getDefault(), ctx);
							if (validation == null) {
								validation = CheckPassword.instance().validateUserName(submittedUsername, password, ctx);
							}

							// Validation errors count only when a password was submitted, so a
							// blank field never blocks the update and update receives null.
							if (password != null) {
								if (validation != null) {
									JSONObject errors = new JSONObject();
									errors.put(PASSWORD, validation);

									ajaxResponse.addPayload("errors", errors);
									ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
									success = false;
								}
							}

							if (success) {
								// update...
								bean.update(password);
								// The audit entry records the account name and the acting user's
								// name.
								AuditLog.instance().log(0, "labelAuditUseracctUpdated",
										bean.getName(), getUserName());
								ajaxResponse.info(ctx.bind(I18N_UPDATED, bean.getName()));
							}
						}
					}
				}
			} else {
				logger.error("Unexpected error. User Account not updated.");
				ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
				success = false;
			}

		} catch (Exception e) {

			logger.error("Unexpected error. User Account not updated.", e);
			success = false;
			ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
			ajaxResponse.setException(e);
		}

		logger.debug("...user account update finished (success: " + success + ").");
		ajaxResponse.setSuccess(success);

	}

	/**
	 * Read-only view of an account: name, full name, description, password age and a groups array.
	 * Each group entry holds only its name, under the key "group".
	 */
	private JSONObject toJSON(UserAccountBean userAccount) throws Exception {
		JSONObject userAccountBeanJson = new JSONObject();
		userAccountBeanJson.put("userName", userAccount.getName());
		userAccountBeanJson.put("fullName", userAccount.getFullName());
		userAccountBeanJson.put("description", userAccount.getDescription());
		userAccountBeanJson.put("passwordAge", userAccount.getCurrentPasswordAge());

		Iterable<UserGroupBean> userAcctGroups = UserGroupBean.getGroupsByUserPid(userAccount.getPid());
		Iterator<UserGroupBean> groupIterator = userAcctGroups.iterator();
		JSONArray jsonUserAcctGroups = new JSONArray();
		JSONObject jsonUserAcctGroup = null;
		userAccountBeanJson.put("groups", jsonUserAcctGroups);

		while (groupIterator.hasNext()) {
			try {
				UserGroupBean userGroupBean = groupIterator.next();
				jsonUserAcctGroup = new JSONObject();
				jsonUserAcctGroup.put("group", userGroupBean.getName());

				jsonUserAcctGroups.add(jsonUserAcctGroup);
				userAccountBeanJson.put("groups", jsonUserAcctGroups);
			} catch (JSONException e) {
				// keep looking, just continue
			}
		}
		return userAccountBeanJson;
	}

	/**
	 * Creates an account from the form. Every new account is flagged USER_MUST_CHANGE_PASSWORD,
	 * and the password must pass both CheckPassword checks before the account is added.
	 */
	public void _postUserAcct(AjaxResponse ajaxResponse) {
		logger.debug("Creating user account...");
		boolean success = true;

		// get context...
		IWebContext ctx = getWebContext();

		// create and populate credential object...
		UserAccountBean userAccountBean = new UserAccountBean();
		JSONObject errors = new JSONObject();

		try {
			UserAccount user = retrieveUserFromHttpRequest(ajaxResponse, null, ctx);
			if (user != null) {
				if (!isDuplicate(user.getName())) {
					// The flag is added to the account returned by the form copy, before the
					// password is checked.
					user.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
					// check is password, must observer rule
					String password = getHttpParameter(PASSWORD);

					String validation = CheckPassword.instance().validate(password, Locale.getDefault(), ctx);
					if (validation == null) {
						validation = CheckPassword.instance().validateUserName(user.getName(), password, ctx);
					}

					if (validation != null) {
						errors.put(PASSWORD, validation);

						ajaxResponse.addPayload("errors", errors);
						ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
						success = false;
					} else {
						// The stored bean from addAccount replaces the empty one, so the audit
						// entry and message use the saved account's name.
						userAccountBean = UserAccountBean.addAccount(user, password);
						AuditLog.instance().log(0, "labelAuditUseracctCreated",
								userAccountBean.getName(), getUserName());
						ajaxResponse.info(ctx.bind(I18N_CREATED, userAccountBean.getName()));
					}
				} else {
					success = false;
					ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
					logger.error("Dupplicated user :" + user.getName() + "");
				}
			} else {
				// A null from the form copy fails the request without adding an error message.
				success = false;
			}
		} catch (Exception e) {
			logger.error("Unexpected error. User account not created.", e);
			success = false;
			ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
			ajaxResponse.setException(e);

		}

		logger.debug("...user account creation finished (success: " + success + ").");
		ajaxResponse.setSuccess(success);
	}

	/**
	 * Linear, case-sensitive scan of all account names. A null name throws NullPointerException,
	 * which the callers' catch blocks turn into a failure.
	 */
	private boolean isDuplicate(String submittedUsername) {
		Iterable<UserAccountBean> userAccts = UserAccountBean.getAccounts();
		boolean dupplicated = false;
		for (UserAccountBean currentBean : userAccts) {
			if (submittedUsername.equals(currentBean.getName())) {
				dupplicated = true;
				break;
			}
		}

		return dupplicated;
	}

	/**
	 * Copies the form fields into the given account, or into a new one when userAcct is null, and
	 * returns it. It returns null on an option conflict or on any error.
	 */
	private UserAccount retrieveUserFromHttpRequest(AjaxResponse ajaxResponse, UserAccount userAcct, IWebContext ctx) {
		logger.debug("Saving user account based on HTTP Request data...");
		// return object
		UserAccount userAccount = null;
		if (userAcct != null) {
			userAccount = userAcct;
		} else {
			userAccount = new UserAccount();
		}
		try {
			// get HTTP parameters...
			String name = getHttpParameter(NAME);
			String fullName = getHttpParameter(FULL_NAME);
			String description = getHttpParameter(DESC);
			// Group pids arrive comma-separated, for example "10,20" becomes two entries. A
			// missing parameter throws here and the method returns null.
			String[] memberOf = getHttpParameter(MEMBER_OF).split(",");
			String accountOption = getHttpParameter(ACCT_DISABLED);

			// validate change password account options
			CheckConflictingChoices validator = new CheckConflictingChoices();
			// Declares the two password options that may not be chosen together; validate returns
			// non-null when accountOption breaks that rule.
			validator.setConflictingChoices("USER_MUST_CHANGE_PASSWORD" + "," + "USER_CANNOT_CHANGE_PASSWORD");

			String fieldToValidate = null;
			if ((fieldToValidate = validator.validate(accountOption, ctx)) != null) {
				logger.error("Conflict options when creating user reason: " + fieldToValidate);
				return null;
			}

			userAccount.setDescription(description);
			userAccount.setName(name);
			userAccount.setFullName(fullName);
			userAccount.setGroupPids(Arrays.asList(memberOf));

			// remember whether a password change is already required
			boolean passwordChangeOptionExists = false;
			if (userAccount.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD)) {
				passwordChangeOptionExists = true;
			}

			// The disabled flag follows the checkbox each time: added when the parameter is
			// present, removed when it is absent.
			if (accountOption != null) {
				userAccount.getOptions().add(AccountOption.ACCOUNT_DISABLED);
			} else {
				userAccount.getOptions().remove(AccountOption.ACCOUNT_DISABLED);
			}

			if (passwordChangeOptionExists) {
				userAccount.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
			}

			logger.debug("User  is:" + userAccount.toString());

		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.inventory_object_error, ""), t);
			return null;
		}
		return userAccount;
	}

}
