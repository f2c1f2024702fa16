<%-- The "simple" widget format, for two controllers: ThumbnailViewController (searchResult, a list of media) and
     DetailViewController (media, one item). --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${not empty media ? mediaTitle : title}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty searchResult}">
<c:set var="mediaItems" value="${searchResult.results}"/>
<%@ include file="include/mediaList.jspf" %>
</c:if>
<c:if test="${not empty media}">
<c:set var="r" value="${media}"/>
<%@ include file="include/mediaThumb.jspf" %>
<p><a href="<luna:DetailURL id='${media.identity}' title='${mediaTitle}'/>" target="_top"><c:if test="${not empty thumbUrl}"><img src="<c:out value='${thumbUrl}'/>" alt=""></c:if>
<c:out value="${mediaTitle}"/></a></p>
</c:if>
<%@ include file="include/footer.jspf" %>
