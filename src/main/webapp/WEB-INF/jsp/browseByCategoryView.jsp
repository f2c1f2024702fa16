<%-- BrowseByCategoryController.handleBrowseByCategory: the who/what/where/when facets of the collections in context,
     each list paged on its own (pagedResults1..4, parameters os1..os4). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="browse.title" text="Browse"/></c:set>
<%@ include file="include/header.jspf" %>
<p><spring:message code="browse.byTitle" text="By title"/>:
<c:forEach items="A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,Other" var="letter"><a href="<luna:BrowseByTitleURL value='${letter}'/>">${letter}</a> </c:forEach></p>
<c:if test="${empty facets}"><p><spring:message code="thumbnailView.no.media.found" text="No media were found."/></p></c:if>
<c:if test="${not empty facets}">
<c:forEach items="who,what,where,when" var="w4" varStatus="st">
  <c:set var="pagerKey" value="pagedResults${st.count}"/>
  <c:set var="pager" value="${requestScope[pagerKey]}"/>
  <h2><spring:message code="facets.${w4}" text="${w4}"/></h2>
  <ul>
  <c:forEach items="${facets[w4]}" var="f" begin="${pager.offset}" end="${pager.offset + pager.pageSize - 1}">
    <%@ include file="include/facetLink.jspf" %>
    <li><a href="<c:out value='${facetUrl}'/>"><c:out value="${f.value}"/></a> (<c:out value="${f.count}"/>)</li>
  </c:forEach>
  </ul>
  <%@ include file="include/paging.jspf" %>
</c:forEach>
</c:if>
<%@ include file="include/footer.jspf" %>
