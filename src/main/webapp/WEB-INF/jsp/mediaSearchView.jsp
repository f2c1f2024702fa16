<%-- MediaSearchController.handleMediaSearch: the advanced search form. The query (q) is written in the search
     language (field|value, field=value, ranges first...last, and/or); the fields of the collections in context
     (mediaFields), the W4 kinds (w4Types) and the operators are listed to help writing it. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="search.title" text="Advanced search"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/view/search'/>" method="get">
  <p><label><spring:message code="search.query" text="Query"/> <input type="text" name="q" size="60"></label></p>
  <p><label><input type="checkbox" name="fullTextSearch" value="fullTextSearch"> <spring:message code="search.text.search.display.name" text="Full text"/></label></p>
  <p><label><input type="checkbox" name="dateRangeSearch" value="dateRangeSearch"> <spring:message code="search.dateRange" text="Dates"/></label>
    <input type="text" name="dateRangeStart" size="6"> - <input type="text" name="dateRangeEnd" size="6"></p>
  <p><input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>"></p>
</form>
<h2><spring:message code="search.collections" text="Collections searched"/></h2>
<ul><c:forEach items="${collectionsInContext}" var="mc"><li><c:out value="${mc.collectionName}"/></li></c:forEach></ul>
<c:if test="${fn:length(allCollections) > fn:length(collectionsInContext)}">
<p><a href="<luna:HomePageAllCollectionsURL/>"><spring:message code="homepage.allCollections" text="search all collections"/></a></p>
</c:if>
<h2><spring:message code="search.fields" text="Fields"/></h2>
<table>
<tr><th align="left"><spring:message code="search.fieldName" text="Field"/></th><th align="left"><spring:message code="search.fieldLabel" text="Label"/></th></tr>
<c:forEach items="${mediaFields}" var="mf"><c:if test="${mf.searchable}">
<tr><td><code><c:out value="${mf.fieldName}"/></code></td><td><c:out value="${mf.displayName}"/></td></tr>
</c:if></c:forEach>
</table>
<p><spring:message code="search.w4" text="Kinds"/>: <c:forEach items="${w4Types}" var="w" varStatus="st"><c:out value="${w.displayName}"/>${st.last ? '' : ', '}</c:forEach>
<br><spring:message code="search.operators" text="Operators"/>: <c:forEach items="${operators}" var="op" varStatus="st"><c:out value="${op}"/>${st.last ? '' : ', '}</c:forEach></p>
<c:if test="${not empty uniqueValues}">
<h2><spring:message code="search.values" text="Values"/></h2>
<p><c:forEach items="${uniqueValues}" var="v" end="199" varStatus="st"><c:out value="${v}"/>${st.last ? '' : '; '}</c:forEach></p>
</c:if>
<%@ include file="include/footer.jspf" %>
