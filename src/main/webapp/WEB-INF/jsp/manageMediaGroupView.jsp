<%-- MediaGroupsController.handleManageMediaGroup: the media of the user's group (formBackingObject, media) to copy or
     move to another of the user's groups (myMediaGroups) or to remove (actionType, selectedMedia, targetGroup). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.manage" text="Manage"/>: <c:out value="${formBackingObject.displayName}"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:GroupURL value='${formBackingObject}'/>"><spring:message code="groups.view" text="View the group"/></a>
 | <a href="<c:url value='/servlet/groups/organize'><c:param name='mgid' value='${formBackingObject.id}'/></c:url>"><spring:message code="groups.organize" text="Organize"/></a></p>
<form action="<c:url value='/servlet/groups/manage'/>" method="post">
  <input type="hidden" name="mgid" value="${formBackingObject.id}">
  <select name="actionType">
    <option value="copyTo"><spring:message code="groups.copyTo" text="Copy selected to"/></option>
    <option value="moveTo"><spring:message code="groups.moveTo" text="Move selected to"/></option>
    <option value="remove"><spring:message code="groups.remove" text="Remove selected"/></option>
    <option value="goTo"><spring:message code="groups.goTo" text="Go to group"/></option>
  </select>
  <select name="targetGroup"><c:forEach items="${myMediaGroups}" var="tg"><option value="${tg.id}" ${tg.id eq targetGroup ? 'selected' : ''}><c:out value="${tg.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='common.go' text='Go'/>">
  <c:set var="mediaItems" value="${media}"/><c:set var="checkBoxName" value="selectedMedia"/>
  <%@ include file="include/mediaList.jspf" %>
  <c:set var="checkBoxName" value=""/>
</form>
<%@ include file="include/footer.jspf" %>
