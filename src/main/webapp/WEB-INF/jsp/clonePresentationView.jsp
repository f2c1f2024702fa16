<%-- PresentationController.handleClonePresentation (and a failed copy): the form for a copy of a presentation. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.clone" text="Copy presentation"/></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/presentationForm.jspf" %>
<%@ include file="include/footer.jspf" %>
