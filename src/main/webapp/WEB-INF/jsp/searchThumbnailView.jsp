<%-- ThumbnailViewController.handleSearchView: the results of a search (q, full text, date range), with the
     slide show, export and add-to-group links for the query. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${title}"/>
<c:if test="${empty pageTitle}"><c:set var="pageTitle"><spring:message code="search.results.title" text="Search results"/></c:set></c:if>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/view/search'/>" method="get">
  <input type="text" name="q" size="40" value="<c:out value='${param.q}'/>">
  <label><input type="checkbox" name="fullTextSearch" value="fullTextSearch" ${fullTextSearchChecked}> <spring:message code="search.text.search.display.name" text="Full text"/></label>
  <label><input type="checkbox" name="dateRangeSearch" value="dateRangeSearch" ${dateRangeSearchChecked}> <spring:message code="search.dateRange" text="Dates"/></label>
  <input type="text" name="dateRangeStart" size="6" value="<c:out value='${dateRangeStart}'/>"> -
  <input type="text" name="dateRangeEnd" size="6" value="<c:out value='${dateRangeEnd}'/>">
  <input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>">
</form>
<c:if test="${not empty param.q}">
<p><a href="<luna:SlideShowURL value='${param.q}'/>"><spring:message code="thumbnails.slideShow" text="Slide show"/></a>
 | <a href="<luna:ExportURL value='${param.q}'/>"><spring:message code="thumbnails.export" text="Export"/></a></p>
<c:if test="${not empty myGroups}">
<form action="<c:url value='/servlet/groups/addSearchResult'/>" method="post">
  <input type="hidden" name="q" value="<c:out value='${param.q}'/>">
  <input type="hidden" name="fullTextSearch" value="<c:out value='${param.fullTextSearch}'/>">
  <spring:message code="search.addToGroup" text="Add these results to group"/>
  <select name="mgid"><c:forEach items="${myGroups}" var="g"><option value="${g.id}" ${g.id eq defaultGroup.id ? 'selected' : ''}><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='common.add' text='Add'/>">
</form>
</c:if>
</c:if>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
