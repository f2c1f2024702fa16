<%@ include file="../include/header.jspf" %>
<%-- CollectionEditor.getCollections: /collection/collections (collectionList, isCollectionEditor) --%>
<h1>Collections</h1>
<p><a href="${e}/collection/form">New collection</a> | <a href="${e}/template/all">Templates</a></p>
<c:choose>
<c:when test="${empty collectionList}"><p>No collections.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>Collection</th><th>Id</th><th>Template</th><th>Type</th><th>Contents</th></tr>
  <c:forEach var="col" items="${collectionList}">
  <tr>
    <td><a href="${e}/collection/${col.collectionIdString}"><c:out value="${col.collectionName}"/></a><br><c:out value="${col.shortDescription}"/></td>
    <td><c:out value="${col.collectionIdString}"/></td>
    <td><c:out value="${col.templateName}"/></td>
    <td><c:out value="${col.collectionType}"/></td>
    <td><ed:collectionStats cid="${col.collectionIdString}"/></td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<%@ include file="../include/footer.jspf" %>
