/*
 * Answers an autosuggest request for one field with a JSON list of matching values and their
 * counts. The field id, collection, entity name, user and response extension are read from the
 * request through controllerHelper. The prefix and size parameters then choose between the
 * authority-entity listing and the record-field listing on inscribe. Each "text&&&count" string
 * returned is split into an object with keys "t" and "c" under "results". That object is handed to
 * AutoSuggestView together with the callback, extension and collection id.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AutoSuggestController extends CollectionAwareMultiActionController {
    private static final Logger log = Logger.getLogger(AutoSuggestController.class);

    private static final int maxLengthDisplay = 40;

    @Override
    @RequestMapping("/autosuggest/**")
    protected ModelAndView handleRequestInternal(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String fieldId = controllerHelper.getId(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        ModelAndView mv = new ModelAndView(new AutoSuggestView());
        String type = controllerHelper.getFileExtension(request);
        String entityName = controllerHelper.getPart(request);
        User user = controllerHelper.getUser(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);

        String callback = request.getParameter(ControllerHelper.params.CALLBACK.toString());
        String field = fieldId;
        Template.entityType recordType = Template.entityType.Record;
        log.info(entityName + " - " + field);
        int num = 20;
        try {
            // Integer.parseInt throws NumberFormatException on null as well, so a missing size
            // parameter also lands in the catch and leaves 20.
            num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
        } catch (NumberFormatException nfe) {
            /* missing or invalid size: keep the default */
        }
        String prefix = request.getParameter(ControllerHelper.params.PREFIX.toString());
        String queryParam = request.getParameter("query");
        // An explicit prefix wins over "query"; for prefix=ab&query=cd the prefix stays "ab", and
        // "query" is used only when prefix is absent.
        if (prefix == null && queryParam != null) {
            prefix = queryParam;
        }
        // isEmpty is true for both null and "", so from here on prefix is never null.
        if (StringUtils.isEmpty(prefix)) {
            prefix = "";
        }

        Field fieldDef = schema.getTemplate().getField(field);

        if (fieldDef.getValidation() != null) {
        }

        // The request's entity name selects the listing call below: authority values when the
        // template defines an authority entity with that name, record field values otherwise.
        boolean isAuthority = schema.getTemplate().getAuthorityEntity(entityName) != null;

        Collection<String> results = null;
        // An empty prefix skips the lookup, leaves results null, and yields {"results":[]}.
        if (prefix.length() >= 1) {
            // A valid requested size is kept; otherwise the configured list maximum applies,
            // falling back to 5000 when the message is missing or not a number.
            num = NumberUtils.toInt(request.getParameter(ControllerHelper.params.SIZE.toString()),
                    NumberUtils.toInt(WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MAX, request), 5000));
            // "*" passes the length check above and is then turned into an empty prefix, so it
            // lists values without a prefix filter.
            if (prefix.equals("*")) {
                prefix = "";
            }
            if (isAuthority) {
                results = inscribe.listValuesForEntity(lunaCollectionId, entityName, field, prefix, num, maxLengthDisplay, user);
            } else {
                results = inscribe.listValuesForField(lunaCollectionId, recordType, null, field, prefix, num, user);
            }
        }

        /* each result is "text&&&count" */
        JSONObject ret = new JSONObject();
        JSONArray jsa = new JSONArray();
        if (results != null) {
            for (String result : results) {
                JSONObject kv = new JSONObject();
                try {
                    // lastIndexOf splits on the last separator, so "a&&&b&&&12" gives t "a&&&b"
                    // and c "12". Without a separator, lastIndexOf is -1 and substring(0, -1)
                    // throws before "t" is set.
                    kv.accumulate("t", result.substring(0, result.lastIndexOf("&&&")));
                    kv.accumulate("c", result.substring(result.lastIndexOf("&&&") + 3));
                } catch (Exception ex) {
                    /* entries without the separator are added empty */
                }
                jsa.add(kv);
            }
        }
        ret.accumulate("results", jsa);

        // The JSON is stored under the RECORD key, and the other values under their parameter
        // names.
        mv.addObject(ControllerHelper.params.RECORD.toString(), ret);
        mv.addObject(ControllerHelper.params.EXT.toString(), type);
        mv.addObject(ControllerHelper.params.CALLBACK.toString(), callback);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

        return mv;
    }
}
