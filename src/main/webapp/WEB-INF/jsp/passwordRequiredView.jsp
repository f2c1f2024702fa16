<%-- MediaGroupsController.handleGroupPasswordRequest: a locked group (mgid) asks for its password
     (mediaGroupPassword); the group is then opened with it. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.passwordRequired" text="This group is locked"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/groups/password'/>" method="post">
  <input type="hidden" name="mgid" value="<c:out value='${param.mgid}'/>">
  <label><spring:message code="mediaGroups.properties.password" text="Password"/> <input type="password" name="mediaGroupPassword"></label>
  <input type="submit" value="<spring:message code='common.open' text='Open'/>">
</form>
<%@ include file="include/footer.jspf" %>
