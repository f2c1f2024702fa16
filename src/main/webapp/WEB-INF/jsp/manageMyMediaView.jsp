<%-- MediaUploadController.handleManageMyMedia: the user's own media (media) to copy to one of the user's groups
     (myMediaGroups), to remove or to edit (actionType, selectedMedia, targetGroup). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="myMedia.manage" text="Manage my media"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:MyMediaUploadURL/>"><spring:message code="myMedia.upload" text="Upload media"/></a></p>
<form action="<c:url value='/servlet/mymedia/manage'/>" method="post">
  <select name="actionType">
    <option value="copyTo"><spring:message code="groups.copyTo" text="Copy selected to"/></option>
    <option value="edit"><spring:message code="myMedia.edit" text="Edit selected"/></option>
    <option value="remove"><spring:message code="groups.remove" text="Remove selected"/></option>
  </select>
  <select name="targetGroup"><c:forEach items="${myMediaGroups}" var="tg"><option value="${tg.id}"><c:out value="${tg.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='common.go' text='Go'/>">
  <c:set var="mediaItems" value="${media}"/><c:set var="checkBoxName" value="selectedMedia"/>
  <%@ include file="include/mediaList.jspf" %>
  <c:set var="checkBoxName" value=""/>
</form>
<%@ include file="include/footer.jspf" %>
