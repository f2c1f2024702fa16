<%-- ThumbnailViewController.handleMyMediaView: the logged-in user's own uploaded media. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${title}"/>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:MyMediaUploadURL/>"><spring:message code="myMedia.upload" text="Upload media"/></a>
 | <a href="<c:url value='/servlet/mymedia/manage'/>"><spring:message code="myMedia.manage" text="Manage my media"/></a></p>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
