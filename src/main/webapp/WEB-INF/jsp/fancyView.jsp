<%-- The "fancy" widget format of DetailViewController (media: one item with its image and metadata); also copes
     with a thumbnail list (searchResult) as simpleView does. --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${not empty media ? mediaTitle : title}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty media}">
<%@ include file="include/mediaDetail.jspf" %>
<p><a href="<luna:DetailURL id='${media.identity}' title='${mediaTitle}'/>" target="_top"><spring:message code="widget.open" text="Open in the library"/></a></p>
</c:if>
<c:if test="${not empty searchResult}">
<c:set var="mediaItems" value="${searchResult.results}"/>
<%@ include file="include/mediaList.jspf" %>
</c:if>
<%@ include file="include/footer.jspf" %>
