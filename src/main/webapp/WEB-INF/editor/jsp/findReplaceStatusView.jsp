<%@ include file="include/header.jspf" %>
<%-- FindAndReplaceController.replaceStatus: GET /replace/status (findReplaceList, lunaCollectionId, collectionNameMap) --%>
<h1>Find and replace jobs</h1>
<c:choose>
<c:when test="${empty findReplaceList}"><p>No find and replace jobs.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>Collection</th><th>Field</th><th>Find</th><th>Replace with</th><th>Query</th><th>Status</th></tr>
  <c:forEach var="r" items="${findReplaceList}">
  <tr>
    <td><c:out value="${collectionNameMap[r.collectionId]}"/></td>
    <td><c:out value="${r.findField}"/></td>
    <td><c:out value="${r.findValue}"/></td>
    <td><c:out value="${r.replaceValue}"/></td>
    <td><c:out value="${r.query}"/></td>
    <td>${r.status}</td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
