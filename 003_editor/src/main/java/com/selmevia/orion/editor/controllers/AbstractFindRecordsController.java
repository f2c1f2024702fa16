/*
 * Serves a record search page: it resolves the collection id and part from the request path
 * through controllerHelper, loads that collection's schema and builds an "authorityResultsView"
 * model. initSearchObj adds the searchable field map first, then listRecords layers the
 * query-string values, paging, sort and form-action entries onto the same ModelAndView. The entity
 * type that the schema gives the part decides which listRecords overload runs.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AbstractFindRecordsController extends CollectionAwareMultiActionController {

    String view;
    /**
     * Set through setFormAction and published under the ACTION key on every listing.
     */
    String formAction;

    private static final Logger log = Logger.getLogger(AbstractFindRecordsController.class);

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return localRequestInternal(request, response);
    }

    protected ModelAndView localRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String path = request.getPathInfo();

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        String part = controllerHelper.getPart(request);

        Schema schema = inscribe.getSchema(lunaCollectionId);

        // The view name is fixed here; every later step adds to this one model rather than
        // creating another.
        ModelAndView mod = initSearchObj(part, schema, new ModelAndView("authorityResultsView"));
        // getPart returns an empty string when nothing sits between the collection id and the
        // record id, so these entries can be blank; it returns null when the part bounds are
        // invalid, as for a bare /abc~1 path.
        if (part != null) {
            mod.addObject("authorityDisplayName", schema.getTemplate().getEntityDisplayName(part));
            mod.addObject("ename", part);
            mod.addObject("part", part);
        }

        log.debug("path:" + path + "\n\tlunaCollectionId:" + lunaCollectionId + "\n\tpart:" + part + "\n\tqs:" + request.getQueryString() + "\n\tview:" + getView());

        // Only a non-empty q lets an Independent entity part pass its type and name on; with no
        // query, or any other entity type, the listing uses Record with a null type name.
        if (!StringUtils.isEmpty(request.getParameter(ControllerHelper.params.QUERY.toString()))) {
            if (part != null) {
                Template.entityType t = schema.getTemplate().getEntityType(part);
                if (t != null && t == Template.entityType.Independent) {
                    return listRecords(request, response, t, part, mod);
                }
            }
            return listRecords(request, response, mod);
        } else {
            return listRecords(request, response, mod);
        }

    }

    /**
     * Record collections list the fields of the given part from the schema, while other collection
     * ids use the collection's media fields; either map goes through Template.MapUtil.sortByValue
     * before being stored as FIELDS.
     */
    protected ModelAndView initSearchObj(String part, Schema schema, ModelAndView mod) {
        Map<String, String> fields = null;

        // add all search fields
        if (schema.getLunaCollectionId().isValidCollection()) {
            fields = inscribe.getRecordFields(schema, part);
        } else {
            fields = inscribe.getCollectionMediaFields(schema.getLunaCollectionId());
        }

        fields = Template.MapUtil.sortByValue(fields);

        return mod.addObject("FIELDS", fields);
    }

    protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, ModelAndView mod) {
        return listRecords(request, response, Template.entityType.Record, null, mod);
    }

    protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, Template.entityType t, String type, ModelAndView mod) {
        ModelAndView v = mod;
        // The query string is copied first because the addObject calls below reuse some of the
        // same keys and overwrite those copies, so their computed values win; START and SIZE, for
        // instance, end up as ints.
        controllerHelper.populateModelFromQS(request, v);

        String q = request.getParameter(ControllerHelper.params.QUERY.toString());

        int start = 0;

        // A path ending in "all", in any case, replaces the query with the match-all "*:*", and
        // when the part itself is "all" the PART entry is set to an empty string.
        if (request.getPathInfo().toLowerCase().endsWith("all")) {
            q = "*:*";
            if (controllerHelper.getPart(request).equalsIgnoreCase("all")) {
                v.addObject(ControllerHelper.params.PART.toString(), "");
            }
        }

        // A missing or non-numeric parameter makes parseInt throw, which leaves the default:
        // ?start=abc keeps 0, and an absent size keeps inscribe.getDefaultResultsSize().
        try {
            start = Integer.parseInt(request.getParameter(ControllerHelper.params.START.toString()));
        } catch (Exception ignore) {
        }

        int num = inscribe.getDefaultResultsSize();

        try {
            num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
        } catch (Exception ignore) {
        }

        v.addObject("checkbox", true);
        v.addObject(ControllerHelper.params.ACTION.toString(), formAction);
        v.addObject(ControllerHelper.params.FIELDS.toString(), request.getParameter(ControllerHelper.params.FIELDS.toString()));
        v.addObject(ControllerHelper.params.SORT.toString(), request.getParameter(ControllerHelper.params.SORT.toString()));
        v.addObject(ControllerHelper.params.QUERY.toString(), q);
        v.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(request));
        v.addObject(ControllerHelper.params.START.toString(), start);
        v.addObject(ControllerHelper.params.SIZE.toString(), num);

        return v;
    }


    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }
}
