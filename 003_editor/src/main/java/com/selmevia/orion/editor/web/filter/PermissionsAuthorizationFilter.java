/*
 * Enforces Shiro permission checks on editor requests, with each required permission scoped to the
 * collection named in the request. For an HTTP request, isAccessAllowed builds a FilterHelper. Its
 * constructor resolves the subject and splits the collection id string into three parts.
 * checkPermissions then turns each configured permission into a concrete one, swapping in a commit
 * permission for commit saves of media or records, and asks the subject. A denied request is
 * redirected to the media page.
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
	 * The groups are greedy, so "a~b~c~d" yields institution "a~b", collection "c" and unique id
	 * "d"; a string with fewer than two tildes does not match.
	 */
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");
	protected Pattern mediaCommitActionUrlPattern = Pattern.compile("\\/media\\/saveMediaDetails");
	protected Pattern recordCommitActionUrlPattern = Pattern.compile("\\/e\\/.*\\/record\\/save\\/.*");

	public PermissionsAuthorizationFilter() {
	}

	/**
	 * Builds the required permissions for the current request, scoped to the
	 * request's collection, and then ensures that the current user has all of
	 * those permissions.
	 */
	@Override
	public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
			throws IOException {
		// Non-HTTP requests fall back to the stock Shiro permission check.
		if (! (request instanceof HttpServletRequest) ) {
			return super.isAccessAllowed(request, response, mappedValue);
		} else {
			FilterHelper fh = new FilterHelper((HttpServletRequest) request, response);

			// The filter's configured value is used as the permission list; a null value reaches
			// checkPermissions as null and grants access when a subject exists.
			String[] perms = (String[]) (String[]) mappedValue;
			return fh.checkPermissions(perms);
		}
	}

	 @Override
	 public boolean onAccessDenied(ServletRequest request, ServletResponse response) {
		// redirect to the media page
		 try {
			((HttpServletResponse) response).sendRedirect("/editor/e/media/get");
		} catch (IOException e) {
			e.printStackTrace();
		}

		 return false;
	 }

	/**
	 * Per-request helper: the constructor fills the subject and id fields, and
	 * generateRequiredPermission reads them, so each request needs its own instance.
	 */
	public class FilterHelper extends ControllerHelper {
		Subject subject = null;
		String institutionId = null;
		String collectionId = null;
		String uniqueCollectionId = null;
		HttpServletRequest servletRequest = null;

		public FilterHelper(final HttpServletRequest request, final ServletResponse response) {
			super(null);
			servletRequest = request;

			subject = PermissionsAuthorizationFilter.this.getSubject(request, response);
			String lunaCollectionId = super.getCollectionIdString(request);
			// Without a collection id string, the three id fields stay null and permissions are
			// checked unscoped.
			if (lunaCollectionId != null) {
				extractIds(lunaCollectionId);
	 		}
	 	}

		@Override
		public String getCollectionIdString(final HttpServletRequest request) {
			return super.getCollectionIdString(request);
		}

		protected void extractIds(final String lunaCollectionId) {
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
			PermissionsAuthorizationFilter.logger.debug("institutionId = " + institutionId + ", collectionId = " + collectionId + ", c = " + uniqueCollectionId);
		}

		protected boolean isCommitAction(final Matcher matcher) {
			String httpMethod = servletRequest.getMethod();
			// GET requests never count as commits, and the matcher is left unused.
			if ("GET".equalsIgnoreCase(httpMethod)) {
				return false;  // view
			}
			
			boolean isCommitAction = false;
			try {
				// find searches anywhere in the full request URL, not only its path.
				if (matcher.find()) {
					// The "value" parameter is parsed as JSON for its actionReq field; any
					// exception here, such as a missing field, counts as not a commit.
					String data = servletRequest.getParameter("value");
					JSONObject mediaJson = JSONObject.fromObject(data);
					String action = mediaJson.get("actionReq").toString();
					if ("commit".equals(action)) {
						isCommitAction = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return isCommitAction;
		}

		protected String generateRequiredPermission(final String staticPartOfPermission) {
			String permission = staticPartOfPermission;

			String requestUrl = servletRequest.getRequestURL().toString();
			// The media URL is tested first, and the record URL only when the request is not a
			// media commit; a commit replaces the configured permission outright.
			Matcher matcher = mediaCommitActionUrlPattern.matcher(requestUrl);
			boolean isCommitAction = isCommitAction(matcher);
			if (isCommitAction) {
				permission = "commit:media";
			} else {
				matcher = recordCommitActionUrlPattern.matcher(requestUrl);
				isCommitAction = isCommitAction(matcher);
				if (isCommitAction) {
					permission = "commit:entity";
				}
			}

			// any kind of permission is scoped with the collection id when one is known
			if (institutionId != null && collectionId != null && uniqueCollectionId != null) {
				permission = permission + ":" + institutionId + "~" + collectionId + "~" + uniqueCollectionId;
			}

			return permission;
		}

		protected boolean checkPermissions(final String[] perms) {
			boolean isPermitted = true;

			if (subject == null) {
				return false;
			}

			// A null or empty permission list allows access.
			if (perms != null && perms.length > 0) {
				if (perms.length == 1) { // check the one permission
					String permission = generateRequiredPermission(perms[0]);

					if (! subject.isPermitted(permission)) {
						isPermitted = false;
					}
					PermissionsAuthorizationFilter.logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permission = " + permission);
				} else { // more than one perm must be satisfied
					// On a commit request, every entry becomes the same commit permission, because
					// the configured value is discarded.
					String[] permissions = new String[perms.length];

					for (int i = 0; i < permissions.length; i++) {
						permissions[i] = generateRequiredPermission(perms[i]);
						PermissionsAuthorizationFilter.logger.debug("checkPermissions: permissions[" + i + "] = " + permissions[i]);
					}
					if (! subject.isPermittedAll(permissions)) {
						isPermitted = false;
					}
					PermissionsAuthorizationFilter.logger.debug(subject.getPrincipal() + ", isPermitted = " + isPermitted + " for permissions = " + permissions);
				}
			}

			return isPermitted;
		 }
	}
}
