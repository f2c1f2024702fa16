<%-- MediaGroupsController.handleEditMediaGroupSubmit after a failed copy (cloneGroup): the group form again, with the errors. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.clone" text="Copy this group"/></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/groupForm.jspf" %>
<%@ include file="include/footer.jspf" %>
