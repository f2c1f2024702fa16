<%-- FolderController.handleEditFolder / handleEditSubmit: the form for one of the user's folders (fid), and its
     deletion (/folders/delete). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="folders.edit" text="Edit folder"/></c:set>
<%@ include file="include/header.jspf" %>
<c:choose>
<c:when test="${empty formBackingObject}"><p><spring:message code="folders.notFound" text="The folder could not be found."/></p></c:when>
<c:otherwise>
<form action="<c:url value='/servlet/folders/edit'/>" method="post">
  <input type="hidden" name="fid" value="${formBackingObject.id}">
  <input type="hidden" name="returnUrl" value="<c:out value='${not empty returnUrl ? returnUrl : param.returnUrl}'/>">
  <%@ include file="include/folderForm.jspf" %>
</form>
<form action="<c:url value='/servlet/folders/delete'/>" method="post" onsubmit="return confirm('Delete?')">
  <input type="hidden" name="fid" value="${formBackingObject.id}">
  <input type="submit" value="<spring:message code='common.delete' text='Delete'/>">
</form>
</c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
