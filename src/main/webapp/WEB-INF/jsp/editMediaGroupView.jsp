<%-- MediaGroupsController.handleEditMediaGroup and handleCloneMediaGroup, LoginController.handleLoginCloneMediaGroup (and a failed edit): the group form, for the group (editGroup) or for its copy (cloneGroup). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><c:choose><c:when test="${cloneGroup}"><spring:message code="groups.clone" text="Copy this group"/></c:when><c:otherwise><spring:message code="groups.edit" text="Edit group"/></c:otherwise></c:choose></c:set>
<%@ include file="include/header.jspf" %>
<%@ include file="include/groupForm.jspf" %>
<%@ include file="include/footer.jspf" %>
