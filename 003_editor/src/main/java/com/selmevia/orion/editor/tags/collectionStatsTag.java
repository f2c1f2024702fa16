/*
 * Renders statistics for the collection whose id is set as cid, as a nested HTML list: a linked
 * record count, a total of independent entities with a linked count for each entity name in the
 * collection's schema, and the collection's categories. Each figure comes from a search or lookup
 * on the Editor bean, run as the current Shiro user, and the markup is built in one string that is
 * written only after every query has returned.
 */
package com.selmevia.orion.editor.tags;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.context.ApplicationContext;

public class collectionStatsTag extends BodyTagSupport {

    private static final Logger logger = Logger.getLogger(collectionStatsTag.class);
    private String cid = new String();
    private Editor inscribe;
    private String recordType;

    public String getCid() {
        return cid;
    }

    public void setCid(final String cid) {
        this.cid = cid;
    }

    @Override
    public int doEndTag() throws JspException {

        // The Editor is fetched from the application context each time the tag ends, so a bean
        // named "inscribe" must exist when the page renders.
        ApplicationContext ctx = Editor.getApplicationContext();
        inscribe = (Editor) ctx.getBean("inscribe");

        try {
            Subject subject = SecurityUtils.getSubject();
            User user = null;
            user = new User();
            // The user passed to each search carries only a username, taken from the Shiro
            // principal's toString.
            Object username = subject.getPrincipal();
            user.setUsername(username.toString());

            final JspWriter out = pageContext.getOut();
            // records without media (type Record) and with media (one InscribeMedia entry per media), each counted once
            SearchResponseDAO srch = inscribe.findRecords(new LunaCollectionId(getCid()), null, null, SearchDAO.INTERNAL._TYPE + ":(" + Template.entityType.Record + " OR " + Template.entityType.InscribeMedia + ")", null, null, Arrays.asList(SearchDAO.INTERNAL._RECORDID.toString()), 0, 1, user);
            String html = "<ul>\n";
            html += "<li>";
            html += "<a href=\"/editor/e/find/" + getCid() + "/all\">";
            // The count is the size of the record-id facet list, not the hit total, so the search
            // above needs just one row and the figure counts distinct record ids.
            html += "Records :" + srch.getFacets(SearchDAO.INTERNAL._RECORDID.toString()).size() + "</a>";
            html += "</li>\n";

            // Only totalNumFound is read from this search and the ones in the loop, so a page size
            // of one is enough.
            srch = inscribe.findRecords(new LunaCollectionId(getCid()), Template.entityType.Independent, null, "", null, null, null, 0, 1, user);
            html += "<li>Entities: " + srch.totalNumFound() + " <ul>";

            Schema schema = inscribe.getSchema(getCid());
            // One more search runs for each independent entity name in the schema template, so
            // rendering cost grows with the number of entity types.
            for (final String entity : (Collection<String>) schema.getTemplate().getEntitiesByType(Template.entityType.Independent)) {
                srch = inscribe.findRecords(new LunaCollectionId(getCid()), Template.entityType.Independent, entity, "", null, null, null, 0, 1, user);
                html += "<li>";
                html += "<a href=\"/editor/e/find/" + getCid() + "/" + entity + "/all\">";
                html += entity + ":" + srch.totalNumFound() + "</a>";
                html += "</li>\n";
            }
            html += "</ul></li>";
            html += "<li>Categories: " + StringUtils.join(inscribe.listCategories(new LunaCollectionId(getCid())), ", ") + "</li>\n";
            html += "</ul>\n";
            out.write(html);
        } catch (final Exception e) {
            logger.error(e);
        }

        return SKIP_BODY;
    }
}
