/*
 * Renders one page of search results for a collection as an HTML table, taking the query text from
 * the tag body and paging, columns, sorting, truncation and form options from its attributes.
 * doStartTag buffers the body, and doEndTag reads it as the query, searches through the Editor
 * bean as the current Shiro user, and builds the heading, optional hidden form fields, header row
 * and one row per hit into one string. hideColumn is applied to both the header row and the data
 * rows, so headers and cells stay aligned. The id column becomes an edit link and can carry a
 * checkbox or radio button. Any failure is logged and nothing is written.
 */
package com.selmevia.orion.editor.tags;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.context.ApplicationContext;

public class resultSetTag extends BodyTagSupport {

    private static final Logger logger = Logger.getLogger(resultSetTag.class);

    /**
     * Zero-based offset of the first hit shown; together with size (default 10) it selects the
     * page passed to findRecords.
     */
    int start = 0;
    int size = 10;
    Editor inscribe;
    String cid;
    User user;
    /**
     * -1 means cell text is never truncated; any other value is the maximum number of characters
     * kept per cell.
     */
    int truncate = -1;
    String query = "";
    boolean paging = false;
    String fields = new String();
    String sortOrder = new String();
    String entityName = null;
    String recordType = null;
    String title = new String();
    boolean isForm = false;
    boolean debug = false;
    boolean isCheckbox = true;
    /**
     * When true, the query is passed through SolrRepositorySearcher.escapeCollectionSeparator
     * before searching.
     */
    boolean escape=false;

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean isPaging() {
        return paging;
    }

    public boolean isIsCheckbox() {
        return isCheckbox;
    }

    public void setIsCheckbox(final boolean isCheckbox) {
        this.isCheckbox = isCheckbox;
    }

    public void setPaging(final boolean paging) {
        this.paging = paging;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public void setIsForm(final boolean isForm) {
        this.isForm = isForm;

    }

    public String getFields() {
        return fields;
    }

    public void setFields(final String fields) {
        this.fields = fields;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(final String entityName) {
        this.entityName = entityName;
    }

    /**
     * HTML entities in the stored query are decoded on every read, so "a &amp; b" comes back as "a
     * & b".
     */
    public String getQuery() {
        return StringEscapeUtils.unescapeHtml(query);
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final String order) {
        sortOrder = order;
    }

    public int getStart() {
        return start;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public int getTruncate() {
        return truncate;
    }

    public void setTruncate(final int truncate) {
        this.truncate = truncate;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(final String cid) {
        this.cid = cid;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(final String type) {
        recordType = type;
    }

    public User getUser() {
        return user;
    }

    /**
     * The id is parsed as a decimal int, so a non-numeric value throws NumberFormatException.
     */
    public void setUser(final String userId) {
        user = new User();
        user.setId(Integer.parseInt(userId));
    }

    /**
     * Buffering the body keeps it out of the page and makes it readable through getBodyContent in
     * doEndTag, where it becomes the query.
     */
    public int doStartTag() {
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBodyTag() {
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // The trimmed body text replaces any query set as an attribute.
        setQuery(getBodyContent().getString().trim());
        ApplicationContext ctx = Editor.getApplicationContext();

        inscribe = (Editor) ctx.getBean("inscribe");

        try {
            final JspWriter out = pageContext.getOut();
            final Schema schema = inscribe.getSchema(getCid());
            Template.entityType rt = null;
            if (recordType != null) {
                // valueOf throws IllegalArgumentException for a name that is not a constant of
                // Template.entityType; the catch below then logs it and the tag writes nothing.
                rt = Template.entityType.valueOf(recordType);
            }
            
            if(escape){
            	setQuery(SolrRepositorySearcher.escapeCollectionSeparator(getQuery()));
            }
            // An empty fields attribute yields a list holding one empty string, not an empty list;
            // sortOrder is split the same way.
            List<String> fieldList=new ArrayList<String>(Arrays.asList(getFields().split(",")));

            Subject subject = SecurityUtils.getSubject();
            User user = null;
            user = new User();
            Object username = subject.getPrincipal();
            user.setUsername(username.toString());
            final SearchResponseDAO srch =inscribe.findRecords(new LunaCollectionId(getCid()), rt, getEntityName(), getQuery(), fieldList, Arrays.asList(getSortOrder().split(",")), null, getStart(),
                    getSize(), user);

            String html = "";

            // The title heading appears only when the page has at least one hit and the title is
            // non-empty.
            if ((srch.size() > 0) && (getTitle().length() > 0)) {
                html += "<h3>" + getTitle() + "</h3>\n";
            }

            if (paging) {
            }

            // Hidden inputs repeat the search context so a submitted form can use it; an unset
            // entityName or recordType is rendered as the text "null" by string concatenation.
            if (isForm) {
                html += "<input type=\"hidden\" name=\"cid\" value=\"" + getCid() + "\"/>\n";
                html += "<input type=\"hidden\" name=\"entityName\" value=\"" + getEntityName() + "\"/>";
                html += "<input type=\"hidden\" name=\"recordType\" value=\"" + getRecordType() + "\"/>";
            }
            html += "<table><tr>\n";
            // Header cells follow the order of srch.getFields(), the same order used for every row
            // below, and a template display name replaces the raw field name when one exists.
            if ((srch != null) && (srch.getFields() != null) && (srch.getFields().size() > 0)) {
                for (String fld : srch.getFields()) {
                    if (hideColumn(fld)) {
                        continue;
                    }

                    final String displayName = schema.getTemplate().getDisplayName(srch.cleanFieldName(fld));
                    if (!StringUtils.isEmpty(displayName)) {
                        fld = displayName;
                    }
                    html += "<th>" + StringEscapeUtils.escapeHtml(fld) + "</th>\n";
                }
            }
            html += "</tr>\n";

            for (int i = 0; i < srch.size(); i++) {
                final Map<String, ?> row = srch.getResults(i);
                html += "<tr>\n";
                for (final String fld : srch.getFields()) {
                    if (hideColumn(fld)) {
                        continue;
                    }
                    html += "<td>";

                    // Each cell value is a collection, because a field can hold several values.
                    final Collection<?> values = (Collection<?>) row.get(fld);

                    if (fld.equals(SearchDAO.INTERNAL._ID.toString())) {
                        // Only the first value of the id field is used.
                        String id = (String) values.iterator().next();
                        if (isForm) {
                            html += "<input type=\"";
                            if (isCheckbox) {
                                html += "checkbox";
                            } else {
                                html += "radio";
                            }
                            html += "\" name=\"id\" value=\"" + StringEscapeUtils.escapeHtml(id) + "\"/> &nbsp;";
                        }
                        html += "<a href=\"/editor/e/edit/" + getCid() + "/";
                        // Links to independent entities get an extra path segment holding the
                        // entity name, taken from the first value of the entity field.
                        if (Template.entityType.Independent.toString().equals(((List<?>) row.get(SearchDAO.INTERNAL._TYPE.toString())).get(0))) {
                            html += StringEscapeUtils.escapeHtml(((List<?>) row.get(SearchDAO.INTERNAL._ENTITY.toString())).get(0).toString()) + "/";
                        }

                        // strip out the collection id, we don't want that in the url.
                        id = id.substring(id.indexOf("-") + 1);
                        // The id has already lost everything up to its first '-': "abc-123"
                        // becomes "123", and an id without '-' stays whole, because indexOf
                        // returns -1 and substring starts at 0.
                        html += StringEscapeUtils.escapeHtml(id) + "\">" + StringEscapeUtils.escapeHtml(id) + "</a>";

                    } else if (truncate != -1) {
                        // Values are joined with "; " and cut before escaping, so an entity is
                        // never split: values [a, bcd] with truncate 4 give "a; bcd", which
                        // becomes "a; b".
                        html += StringEscapeUtils.escapeHtml(StringUtils.left(StringUtils.join(values, "; "), truncate));
                    } else {
                        html += StringEscapeUtils.escapeHtml(StringUtils.join(values, "; "));
                    }
                    html += "</td>\n";
                }
                html += "</tr>\n";
            }
            html += "</table>";
            // The whole table is written at once, so an exception while building any row leaves
            // the page with no output from this tag.
            out.write(html);
        } catch (final Exception e) {
            logger.error("Error while getting the results", e);
        }

        return SKIP_BODY;
    }

    /**
     * Autocomplete fields and the _TEXT field are always hidden; _DIGEST, _ENTITY and _TYPE are
     * hidden unless debug is set.
     */
    private boolean hideColumn(final String fld) {
        logger.debug(fld + "?" + fld.equals(SearchDAO.INTERNAL._DIGEST.toString()));
        if (fld.endsWith("_autocomplete") || (fld.equals(SearchDAO.INTERNAL._TEXT.toString()))) {
            return true;
        } else if (!debug && ((fld.equals(SearchDAO.INTERNAL._DIGEST.toString())) || (fld.equals(SearchDAO.INTERNAL._ENTITY.toString())) || (fld.equals(SearchDAO.INTERNAL._TYPE.toString())))) {
            return true;
        }
        return false;
    }

	public boolean isEscape() {
		return escape;
	}

	public void setEscape(boolean escape) {
		this.escape = escape;
	}


}
