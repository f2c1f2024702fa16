<%@ include file="include/header.jspf" %>
<%-- ExportController: GET /export/all (exportList, lunaCollectionId, collectionNameMap); GET /export/download/{id};
     POST /export/ (collectionId, q, search, exportOption 1|2|3, exportType, exportFormat, exportSize, activeIds ...) --%>
<h1>Exports</h1>
<c:choose>
<c:when test="${empty exportList}"><p>No exports.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>File</th><th>Collection</th><th>Query</th><th>Status</th></tr>
  <c:forEach var="x" items="${exportList}">
  <tr>
    <td><a href="${e}/export/download/${x.id}"><c:out value="${x.filename}"/></a></td>
    <td><c:out value="${collectionNameMap[x.collectionId]}"/></td>
    <td><c:out value="${x.query}"/> <c:out value="${x.searchType}"/></td>
    <td>${x.status}</td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<c:if test="${not empty lunaCollectionId}">
<h2>Export search results</h2>
<form method="post" action="${e}/export/">
  <input type="hidden" name="collectionId" value="<c:out value='${lunaCollectionId}'/>">
  <input type="hidden" name="search" value="">
  <input type="hidden" name="exportOption" value="2">
  <p><label>Query <input type="text" name="q" value="*:*"></label>
    <select name="exportType"><option value="DATA">data</option><option value="IMAGE">images</option></select>
    <select name="exportFormat"><option value="CSV">CSV</option><option value="XML">XML</option></select>
    <input type="submit" value="Export"></p>
</form>
</c:if>
<%@ include file="include/footer.jspf" %>
