/*
 * Shiro permissions filter that narrows each configured permission to the collection named in the
 * request. For HTTP requests it builds a FilterHelper, which reads the collection id through
 * ControllerHelper and splits it into three ~-separated parts. A non-GET commit on the media save
 * URL or the record save URL replaces the permission with commit:media or commit:entity, and the
 * three parts are appended after a colon. The current subject must hold every resulting
 * permission, and a denied request is redirected to the media listing.
 */
package com.selmevia.orion.editor.web.filter;

import com.selmevia.orion.editor.controllers.ControllerHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.subject.Subject;

public class PermissionsAuthorizationFilter extends org.apache.shiro.web.filter.authz.PermissionsAuthorizationFilter {

	private static final Logger logger = Logger.getLogger(PermissionsAuthorizationFilter.class);
	
	protected ControllerHelper controllerHelper = null;
	
	/**
	 * Greedy groups: "a~b~c~d" gives group 1 "a~b", group 2 "c" and group 3 "d", while "a~b" does
	 * not match and leaves the ids null.
	 */
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");
	/**
	 * Both URL patterns are used with find(), so they may match anywhere in the full request URL,
	 * host and context path included.
	 */
	protected Pattern mediaCommitActionUrlPattern = Pattern.compile("\\/media\\/saveMediaDetails");
	protected Pattern recordCommitActionUrlPattern = Pattern.compile("\\/e\\/.*\\/record\\/save\\/.*");

	@Override
	public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws IOException {
		// Non-HTTP requests fall back to Shiro's default permission check.
		if(! (request instanceof HttpServletRequest) ) {
			return super.isAccessAllowed(request, response, mappedValue);
		} 
		
		FilterHelper helper = new FilterHelper((HttpServletRequest) request, response);
		// Assumes the configured mapped value is a String array.
		String[] perms = (String[])mappedValue; // required permissions (Ref @RequiresPermissions).
		return helper.checkPermissions(perms);
	}

	/**
	 * Returning false tells Shiro to stop the chain, because the redirect has already been sent.
	 */
	public boolean onAccessDenied(ServletRequest request, ServletResponse response) {
	      try {
			((HttpServletResponse) response).sendRedirect("/editor/e/media/get");
		} catch (IOException e) {
			e.printStackTrace();
		}
	      return false;
	   }

	public class FilterHelper  extends ControllerHelper {
		Subject subject = null;
		//TODO: Into ivars like this should be moved to UserCollectionDetails pojo 
		String institutionId = null;
		String collectionId = null;
		String uniqueCollectionId = null;
		
		HttpServletRequest servletRequest = null;
		
		public FilterHelper(HttpServletRequest request, ServletResponse response){
			// Null goes to the ControllerHelper constructor; here the helper only supplies
			// getCollectionIdString.
			super(null);
			this.servletRequest = request;
			this.subject = PermissionsAuthorizationFilter.this.getSubject(request, response);
			
			String lunaCollectionId = super.getCollectionIdString(request);
			// Without a collection id, all three id fields stay null and no suffix is added to any
			// permission.
			if( lunaCollectionId != null) {
				extractIds(lunaCollectionId);
			}
		}
		
		@Override
		public String getCollectionIdString(HttpServletRequest request){
			return super.getCollectionIdString(request);
		}

		
		protected void extractIds(String lunaCollectionId) {
			Matcher matcher = institutionCollectionPattern.matcher(lunaCollectionId);

			try {
				if (matcher.find()) {
					institutionId = matcher.group(1);
					collectionId = matcher.group(2);
					uniqueCollectionId = matcher.group(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.debug("institutionId = " + institutionId + ", " + "collectionId = " + collectionId + ", " + "c = " + uniqueCollectionId);
		}

		/**
		 * True only for a non-GET request whose URL matches and whose value parameter is JSON with
		 * actionReq "commit"; a missing key or bad JSON is caught and gives false.
		 */
		protected boolean isCommitAction(Matcher matcher) {
			String httpMethod = this.servletRequest.getMethod();

			if("GET".equalsIgnoreCase(httpMethod)) { // We are only concerned about commit actions
				return false;
			}
			
			boolean isCommitAction = false;
			try {
				// find() moves the matcher forward, so each call needs a fresh Matcher, as
				// generateRequiredPermission provides.
				if (matcher.find()) {
					String data = this.servletRequest.getParameter("value");
					if (data != null) {
						JSONObject mediaJson = JSONObject.fromObject(data);
						String action = mediaJson.get("actionReq").toString();
						if ("commit".equals(action)) {
							isCommitAction = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isCommitAction;
		}

		/**
		 * Generate permission based on the action and request URL
		 * 
		 * @param staticPartOfPermission
		 * @return
		 */
		protected String generateRequiredPermission(String staticPartOfPermission) {
			// Example: a POST to /media/saveMediaDetails with value {"actionReq":"commit"} in
			// collection "S~nys~teststate" gives "commit:media:S~nys~teststate", while a GET keeps
			// the static part and only gains the suffix.
			String permission = staticPartOfPermission;
			
			String requestUrl = this.servletRequest.getRequestURL().toString();
			boolean isCommitAction = false;
			
			Matcher matcher = mediaCommitActionUrlPattern.matcher(requestUrl);
			isCommitAction = isCommitAction(matcher);
			if (isCommitAction) {
				permission = "commit:media";
			} else {
				// The record pattern is tried only when the media URL did not yield a commit.
				matcher = recordCommitActionUrlPattern.matcher(requestUrl);
				isCommitAction = isCommitAction(matcher);
				if (isCommitAction) {
					permission = "commit:entity";
				}
			}

			// extractIds sets all three together, so the suffix is all or nothing.
			if (institutionId != null && collectionId != null && uniqueCollectionId != null) {
				permission += (":" + institutionId + "~" + collectionId + "~" + uniqueCollectionId);
			}
			
			return permission;
		}
		
		/**
		 * Check Permissions
		 * 
		 * @param perms
		 * @return True if Permitted
		 */
		protected boolean checkPermissions(String[] perms) {
			
			// Null or empty perms leave this true and access is granted.
			boolean isPermitted = true;

			if (subject == null) { // pre-condition
				return false;
			}
			
			if (perms != null && perms.length > 0) {
				// One permission is checked with isPermitted, and several go through
				// isPermittedAll, which needs the subject to hold each one.
				if (perms.length == 1) {
					String permission = generateRequiredPermission(perms[0]);  

					// "commit:media:S~nys~teststate", "commit:entity:S~nys~teststate", etc.
					if (!subject.isPermitted(permission)) {
						isPermitted=false;
					}
					logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permission = " + permission);
				}
				
				else { // array
					String[] permissions = new String[perms.length];
					for(int i=0; i<permissions.length; i++) {
						permissions[i] = generateRequiredPermission(perms[i]);  
						logger.debug("checkPermissions: permissions["+i+"] = "+permissions[i]);
					}

					if(! subject.isPermittedAll(permissions)) {
						isPermitted=false;
					}
					logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permissions = " + permissions);
				}
			}
			return isPermitted;
		}
	}
}
