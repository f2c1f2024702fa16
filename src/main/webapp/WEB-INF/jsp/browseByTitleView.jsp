<%-- BrowseByCategoryController.handleBrowseByTitle: the facet values starting with one letter (title) or "Other"
     (sortedFacets), in named pages of titlePartitionSize (facetPagedResults). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="browse.byTitle" text="By title"/>: <c:out value="${title}"/></c:set>
<%@ include file="include/header.jspf" %>
<p><c:forEach items="A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,Other" var="letter"><a href="<luna:BrowseByTitleURL value='${letter}'/>">${letter}</a> </c:forEach></p>
<c:choose>
<c:when test="${empty sortedFacets or sortedFacets.size eq 0}"><p><spring:message code="thumbnailView.no.media.found" text="No media were found."/></p></c:when>
<c:otherwise>
<c:if test="${facetPagedResults.totalNumberOfPages > 1}"><p>
<c:forEach items="${facetPagedResults.pages}" var="pg">
  <c:choose><c:when test="${pg.currentPage}"><b><c:out value="${pg.displayName}"/></b></c:when>
  <c:otherwise><a href="<c:out value='${pg.url}'/>"><c:out value="${pg.displayName}"/></a></c:otherwise></c:choose>
</c:forEach></p></c:if>
<ul>
<c:set var="w4" value=""/>
<c:forEach items="${sortedFacets.facets}" var="f" begin="${facetPagedResults.offset}" end="${facetPagedResults.offset + titlePartitionSize - 1}">
  <%@ include file="include/facetLink.jspf" %>
  <li><a href="<c:out value='${facetUrl}'/>"><c:out value="${f.value}"/></a> (<c:out value="${f.count}"/>)</li>
</c:forEach>
</ul>
</c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
