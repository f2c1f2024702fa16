package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.jobs.MergeRecordTask;
import com.selmevia.orion.editor.support.SearchDAO;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/merge/**")
public class MergeFindController extends AbstractFindRecordsController {
    private static final Logger log = Logger.getLogger(MergeFindController.class);

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        String part = controllerHelper.getPart(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
/*
        Merge Process:
          /merge/part?id=xyz -- local pressed merge button next to a one checkbox
          /merge/part?id=xyz&mergeIds=abc -- local pressed merge on first screen
          /merge/part?id=xyz&mergeIds=abc&mergeIds=def etc.
          
*/

        if ((request.getParameter("id") != null) &&
                (request.getParameter("mergeIds") != null)) {
            // getParameterValues collects every mergeIds value, e.g. both abc and def from the
            // third URL form above.
            Collection<String> ids = Arrays.asList(request.getParameterValues("mergeIds")); 
            MergeRecordTask mrt = new MergeRecordTask();
            // Shared task fields come from the request first; isValid is checked only after id and
            // merge IDs are set too.
            controllerHelper.populateTask(request, mrt);
            
            mrt.setId(request.getParameter("id"));
            mrt.setMergeIDs(ids);
         
            if (!mrt.isValid()) {
                throw new Exception("find and replace missing require parameter");
            }

            // On success the client is sent to the job watch page. Registration errors are
            // logged and passed on to the caller.
            try { 
                String jobid = inscribe.registerEvent(lunaCollectionId, mrt);
                // Built from the context and servlet paths, e.g.
                // <context><servlet>/watch/MergeRecords/<jobid>.
                response.sendRedirect(request.getContextPath()+request.getServletPath()+"/watch/MergeRecords/"+jobid);
                return null;
            } catch (Exception e) {
                log.error("Could not register merge job", e);
                throw e;
            }
            
        } else if (request.getParameter("id") != null) {
            return listRecords(request, response, initSearchObj(part, schema, new ModelAndView("merge/merge1")));
        }
        
        // This is not reached once the merge redirect was sent.
        return localRequestInternal(request, response);
    }


    /**
     * Takes over the listing only when id parameters are present; with none it falls back to the
     * base class.
     */
    @Override
    protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, Template.entityType entityType, String type, ModelAndView mv) {
        mv.addObject(ControllerHelper.params.ACTION.toString(), formAction);
        String[] ids = request.getParameterValues("id");
        String query = "";
        if (ids == null || ids.length <= 0) {
            return super.listRecords(request, response, entityType, type, mv);
        } else {
            for (String id: ids) {
                // For ids a and b this builds "<idField>:a OR <idField>:b OR "; the next line
                // drops the trailing " OR " (four characters) and wraps the rest in parentheses.
                query += SearchDAO.INTERNAL._ID.toString()+":"+escapeQueryTerm(id)+" OR ";
            }
            query = "("+query.substring(0, query.length()-4)+") ";
            controllerHelper.populateModelFromQS(request, mv);
            mv.addObject("mergeIds", ids);
            mv.addObject(ControllerHelper.params.SORT.toString(),request.getParameter(ControllerHelper.params.SORT.toString()));
            mv.addObject(ControllerHelper.params.QUERY.toString(), query);
            mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(request));
            // The merge listing shows up to 100 records, with no selection checkboxes.
            mv.addObject(ControllerHelper.params.SIZE.toString(), 100);
            mv.addObject("checkbox", false);

            return mv;
        }
    }

    /**
     * Puts a backslash before each query-syntax character or whitespace; e.g. a-b c becomes a\-b\
     * c.
     */
    private static String escapeQueryTerm(String term) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < term.length(); i++) {
            char c = term.charAt(i);
            if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
