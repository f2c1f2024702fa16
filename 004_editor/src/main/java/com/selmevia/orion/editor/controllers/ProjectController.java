/*
 * Serves the project pages of a collection: listing, creating, viewing, sharing and deleting
 * projects. Each handler gets the collection id and the current user from the request through
 * controllerHelper, then hands the work to projectEditor, using inscribe for schema and media
 * lookups. Handlers either return a view, redirect, or write text straight to the response. The
 * sharing update ends by calling getUser, so one POST both applies the changes and returns the new
 * sharing state. A missing id parameter leaves the project id at 0.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.util.BitSetUtil;

import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * Controller for Project actions
 * 
 *
 */
@Controller
@RequestMapping("**/project")
public class ProjectController extends CollectionAwareMultiActionController {

	protected ProjectEditor projectEditor;
	@Autowired
	private UserService userService = null;
	private static final Logger log = Logger.getLogger(ProjectController.class);

	/**
	 * Lists the projects that projectEditor returns for this collection and user, and renders them
	 * with the project/list view.
	 */
	@RequestMapping(value = "/getAll", method = RequestMethod.GET)
	public ModelAndView getAll(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView("project/list");
		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		User user = controllerHelper.getUser(request);

		List<Project> projectList = projectEditor.getProjectList(
				lunaCollectionId, user);
		mv.addObject("projectList", projectList);
		mv.addObject("lunaCollectionId", lunaCollectionId);

		return mv;
	}

	@RequestMapping(value = "/create", method = RequestMethod.POST)
	public ModelAndView create(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// a new project of the checked media (activeIds), named projectName
		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		// Null when no media checkbox was ticked, and it is passed on as null rather than as an
		// empty list.
		String[] activeIds = request.getParameterValues("activeIds");
		projectEditor.updateProject(inscribe.getSchema(lunaCollectionId), controllerHelper.getUser(request),
				activeIds == null ? null : Arrays.asList(activeIds), 0, request.getParameter("projectName"), true);
		// Redirects after the POST so that a browser reload shows the list again and does not
		// resubmit the form.
		return new ModelAndView("redirect:/e/" + lunaCollectionId + "/project/getAll");
	}

	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public ModelAndView get(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView("projectThumbnailView");
		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		User user = controllerHelper.getUser(request);

		mv.addObject("lunaCollectionId", lunaCollectionId);
		// A missing id keeps 0, which skips the lookup below; an id that is not a number throws
		// NumberFormatException out of the handler.
		int projectId = 0;
		if (request.getParameter("id") != null) {
			projectId = Integer.parseInt(request.getParameter("id"));
		}
		if (projectId > 0) {
			Project project = projectEditor.getProject(lunaCollectionId,
					projectId, null, user);

			// check if user has access(atleast VIEW permission)
			if (project != null && project.hasAccess(user)) {
				// The project is added only when it exists and hasAccess passes; otherwise the
				// view is rendered with just the collection id.
				mv.addObject("project", project);
				List<String> mediaIds = project.getMediaIds();

				// Media are fetched only for a non-empty id list, so the view gets no mediaList
				// entry for an empty project.
				if (CollectionUtils.isNotEmpty(mediaIds)) {
					List<InscribeMedia> mediaList = inscribe.getMediaList(
							lunaCollectionId, mediaIds);
					mv.addObject("mediaList", mediaList);
				}
			}
		}
		return mv;
	}

	@RequestMapping(value = "/update", method = RequestMethod.POST)
	public void update(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		User user = controllerHelper.getUser(request);
		int projectId = 0;
		if (request.getParameter("id") != null) {
			projectId = Integer.parseInt(request.getParameter("id"));
		}
		Project project = projectEditor.getProject(lunaCollectionId, projectId,
				null, user);

		String actionType = request.getParameter("actionReq");

		// Only the owner with a non-empty actionReq changes anything; for anyone else the sharing
		// response is still written by getUser below.
		if (project != null && project.isOwner(user)
				&& StringUtils.isNotEmpty(actionType)) {

			// "add" grants one access value to every id in users, and only when that value is a
			// valid permission index; a non-numeric access throws.
			if (actionType.equals("add")) {
				String[] userList = request.getParameterValues("users");
				String accessType = request.getParameter("access");
				if (userList != null && StringUtils.isNotEmpty(accessType)
						&& Project.isValidPermissionIndex(Integer.parseInt(accessType))) {
					for (String userId : userList) {
						project.addUser(userId, Integer.parseInt(accessType));
					}
				}

			} else if (actionType.equals("update")) {
				// "update" scans every parameter: a name such as access42 sets user "42" to that
				// parameter's value, and the length check excludes a bare "access".
				Enumeration<?> parameterNames = request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String paramName = (String) parameterNames.nextElement();
					if (paramName.length() > 6
							&& paramName.startsWith("access")) {
						String userId = paramName.substring(6);
						// only valid access types are applied
						int access = Integer.parseInt(request.getParameter(paramName));
						if (Project.isValidPermissionIndex(access)) {
							project.addUser(userId, access);
						}
					} else if (paramName.equals("owner")) {
						project.addUser(request.getParameter("owner"), 4);
					}
				}
			}
			// Changes from either action are saved in a single call after all parameters are
			// applied.
			projectEditor.updateProject(project, lunaCollectionId, user);
		}
		// Reuses the getUser handler to write the resulting sharing state as this POST's response
		// body.
		getUser(request, response);
	}

	@RequestMapping(value = "/getUser", method = RequestMethod.GET)
	public void getUser(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		User user = controllerHelper.getUser(request);

		int projectId = 0;
		if (request.getParameter("id") != null) {
			projectId = Integer.parseInt(request.getParameter("id"));
		}
		Project project = projectEditor.getProject(lunaCollectionId, projectId,
				null, user);

		JSONObject outputJson = new JSONObject();
		String output = null;

		if (project != null) {
			// Set whenever the project exists, but only sent to the caller in the owner branch;
			// other callers get the text message.
			outputJson.accumulate("owner", project.getOwner());
		}

		// show users only if the user is project owner
		if (project != null && project.isOwner(user)) {

			Map<String, BitSet> sharedUsers = project.getSharedUsers();
			JSONArray sharedUserListJson = null;
			Map<String, User> userList = userService.getAllUsers();
			// Removing the owner from the candidates keeps the owner out of the shareable users
			// list.
			userList.remove(String.valueOf(project.getOwner().getId()));

			if (sharedUsers != null) {
				sharedUserListJson = new JSONArray();
				// Each shared user is moved out of userList, so "users" ends up holding only users
				// not yet shared with. With all users {1,2,3}, owner 1 and shared {2}: sharedUsers
				// lists 2, and users lists 3.
				for (String addedUser : sharedUsers.keySet()) {
					JSONObject sharedUserJson = new JSONObject();
					sharedUserJson.accumulate("user", userList.get(addedUser));
					// Sends the index of the user's set permission bit, as given by BitSetUtil.
					sharedUserJson.accumulate("access", BitSetUtil
							.getSetBitIndex(sharedUsers.get(addedUser)));
					userList.remove(addedUser);
					sharedUserListJson.add(sharedUserJson);
				}
				outputJson.accumulate("sharedUsers", sharedUserListJson);
			}

			outputJson.accumulate("users", userList.values());

			// Maps each index, as a string, to its permission name for VIEW, EDIT and COMMIT, so
			// the client can label the access choices.
			Map<String, String> accessType = new HashMap<String, String>();
			accessType.put(
					String.valueOf(Project.PERMISSION.VIEW.getIndex()),
					Project.PERMISSION.VIEW.toString());
			accessType.put(
					String.valueOf(Project.PERMISSION.EDIT.getIndex()),
					Project.PERMISSION.EDIT.toString());
			accessType.put(
					String.valueOf(Project.PERMISSION.COMMIT.getIndex()),
					Project.PERMISSION.COMMIT.toString());
			outputJson.accumulate("accessType", accessType);

			output = outputJson.toString();

		} else {
			// Returned as plain text when the project is missing or the caller is not its owner.
			output = "You do not have sufficient privelages to share.";
		}

		// Writes directly to the servlet stream; an OutputStreamWriter built without a charset
		// uses the platform default encoding.
		OutputStreamWriter outToCaller = new OutputStreamWriter(
				response.getOutputStream());
		if (output != null) {
			outToCaller.write(output);
		}
		outToCaller.flush();
		outToCaller.close();

	}

	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	public void delete(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(request);
		User user = controllerHelper.getUser(request);
		int projectId = 0;
		if (request.getParameter("id") != null) {
			projectId = Integer.parseInt(request.getParameter("id"));
		}
		// Deletion and its permission handling are left to projectEditor; a missing id passes 0.
		projectEditor.deleteProject(projectId, inscribe.getSchema(lunaCollectionId), user);
		// Builds the redirect from the context and servlet paths plus the collection id, returning
		// to the project list.
		response.sendRedirect(request.getContextPath() + request.getServletPath() + "/" + lunaCollectionId
				+ "/project/getAll");
	}

	/**
	 * Setter injection point for the project service used by every handler.
	 */
	public void setProjectEditor(ProjectEditor projectEditor) {
		this.projectEditor = projectEditor;
	}

}
