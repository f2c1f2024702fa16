<%-- MediaGroupsController.handleCreateMediaGroup (and a failed create): the form for a new group. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.create" text="Create a group"/></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/groupForm.jspf" %>
<%@ include file="include/footer.jspf" %>
