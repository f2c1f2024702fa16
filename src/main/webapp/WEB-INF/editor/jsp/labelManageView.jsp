<%@ include file="include/header.jspf" %>
<%-- LabelController.getAll: /label/getAll (labelList: the user's labels); POST /label/update (id, actionReq=update,
     name, desc), /label/delete (id) --%>
<h1>Labels</h1>
<c:choose>
<c:when test="${empty labelList}"><p>No labels.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>Label</th><th>Media</th><th>Name and description</th><th></th></tr>
  <c:forEach var="l" items="${labelList}">
  <tr>
    <td><a href="${e}${cp}/label/get/${l.id}"><c:out value="${l.name}"/></a> <c:out value="${l.type}"/></td>
    <td>${fn:length(l.mediaIds)}</td>
    <td><form method="post" action="${e}${cp}/label/update">
      <input type="hidden" name="id" value="${l.id}"><input type="hidden" name="actionReq" value="update">
      <input type="text" name="name" value="<c:out value='${l.name}'/>">
      <input type="text" name="desc" size="40" value="<c:out value='${l.description}'/>">
      <input type="submit" value="Save"></form></td>
    <td><form method="post" action="${e}${cp}/label/delete">
      <input type="hidden" name="id" value="${l.id}"><input type="submit" value="Delete"></form></td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
