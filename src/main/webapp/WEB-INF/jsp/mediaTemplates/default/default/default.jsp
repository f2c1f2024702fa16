<%-- The default media template (MediaTemplateView for mediaTemplate=1 when the request names no tpath, ext or view):
     the page's media (media), its title and largest image; a page without media shows its title. --%>
<%@ include file="/WEB-INF/jsp/include/taglibs.jspf" %>
<c:set var="pageTitle" value="${not empty media ? media.displayName : 'Media'}"/>
<%@ include file="/WEB-INF/jsp/include/header.jspf" %>
<c:if test="${not empty media}"><p><img src="<c:out value='${media.largestUrlAvailable}'/>" alt="" style="max-width:100%"></p></c:if>
<%@ include file="/WEB-INF/jsp/include/footer.jspf" %>
