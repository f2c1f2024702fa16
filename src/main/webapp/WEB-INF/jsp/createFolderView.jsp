<%-- FolderController.handleCreateFolder / handleCreateSubmit: the form for a new folder of groups or presentations
     (type, posted back). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="folders.create" text="Create a folder"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/folders/create'/>" method="post">
  <input type="hidden" name="type" value="<c:out value='${not empty type ? type : param.type}'/>">
  <%@ include file="include/folderForm.jspf" %>
</form>
<%@ include file="include/footer.jspf" %>
