<%@ include file="../include/header.jspf" %>
<%-- ProjectController.getAll: /project/getAll (projectList); POST /project/delete (id) --%>
<h1>Projects</h1>
<c:choose>
<c:when test="${empty projectList}"><p>No projects.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>Project</th><th>Description</th><th>Owner</th><th>Status</th><th>Media</th><th></th></tr>
  <c:forEach var="p" items="${projectList}">
  <tr>
    <td><a href="${e}${cp}/project/get?id=${p.id}"><c:out value="${empty p.title ? p.name : p.title}"/></a></td>
    <td><c:out value="${p.description}"/></td>
    <td><c:out value="${p.owner.username}"/></td>
    <td><c:out value="${p.status}"/></td>
    <td>${fn:length(p.mediaIds)}</td>
    <td><form method="post" action="${e}${cp}/project/delete"><input type="hidden" name="id" value="${p.id}"><input type="submit" value="Delete"></form></td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<%@ include file="../include/footer.jspf" %>
