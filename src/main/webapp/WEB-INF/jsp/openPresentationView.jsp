<%-- PresentationController.handleOpenPresentation: a new presentation was made; it is opened in the workspace
     (the session holds it), or the user goes back (returnUrl). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.open" text="Presentation created"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:WorkspaceURL/>"><spring:message code="presentations.openWorkspace" text="Open it in the workspace"/></a>
<c:if test="${not empty returnUrl}"> | <a href="<c:out value='${returnUrl}'/>"><spring:message code="detail.back" text="Back"/></a></c:if></p>
<%@ include file="include/footer.jspf" %>
