<%@ include file="include/header.jspf" %>
<%-- ProjectController.get: /project/get?id= (lunaCollectionId, project, mediaList); POST /project/update
     (id, actionReq=add|remove, activeIds) --%>
<h1>Project <c:out value="${empty project.title ? project.name : project.title}"/></h1>
<c:if test="${empty project}"><p>No such project.</p></c:if>
<c:if test="${not empty project}">
  <p><c:out value="${project.description}"/></p>
  <p>Owner: <c:out value="${empty project.owner.username ? project.owner.id : project.owner.username}"/>.
  <c:if test="${not empty project.sharedUsers}">Shared with users <c:forEach var="u" items="${project.sharedUsers}"
    varStatus="s"><c:out value="${u.key}"/>${s.last ? '.' : ','} </c:forEach></c:if>
  Status: <c:out value="${project.status}"/>.
  <c:if test="${not empty project.lastModBy}">Last changed by <c:out value="${project.lastModBy.username}"/>.</c:if></p>
</c:if>
<%@ include file="include/mediaList.jspf" %>
<%@ include file="include/footer.jspf" %>
