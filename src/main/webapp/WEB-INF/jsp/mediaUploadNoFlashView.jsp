<%-- MediaUploadController.loadMediaUpload with flash=0: the same upload page (it never needed a plug-in). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="myMedia.upload" text="Upload media"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:MyMediaURL/>"><spring:message code="nav.myMedia" text="My media"/></a></p>
<%@ include file="include/upload.jspf" %>
<%@ include file="include/footer.jspf" %>
