<%@ include file="include/header.jspf" %>
<%-- DataImportController (/import/{lcid}): GET shows projectList, collection and the query-string entries; POST
     (multipart) binds a FileUploadBean (file, projectLabelId, newProjectLabel) with batchId --%>
<h1>Import data<c:if test="${not empty collection}"> into <c:out value="${collection.collectionName}"/></c:if></h1>
<form method="post" enctype="multipart/form-data" action="${e}/import/${lunaCollectionId}">
  <p><label>File <input type="file" name="file"></label></p>
  <p><label>Project <select name="projectLabelId"><option value="">(new project)</option>
    <c:forEach var="p" items="${projectList}"><option value="${p.id}"><c:out value="${empty p.title ? p.name : p.title}"/></option></c:forEach></select></label>
    <label>new project named <input type="text" name="newProjectLabel"></label></p>
  <p><label>Batch <input type="text" name="batchId" value="<c:out value='${param.batchId}'/>"></label></p>
  <p><input type="submit" value="Import"></p>
</form>
<%@ include file="include/footer.jspf" %>
