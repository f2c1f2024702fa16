<%-- PresentationController.handleEditPresentation (and a failed edit): the form for the user's presentation. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.edit" text="Edit presentation"/></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/presentationForm.jspf" %>
<%@ include file="include/footer.jspf" %>
