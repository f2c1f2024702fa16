<%-- PresentationController.handleCreatePresentation (and a failed create): the form for a new presentation, with the aspect ratios. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.create" text="Create a presentation"/></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/presentationForm.jspf" %>
<%@ include file="include/footer.jspf" %>
