<%@ include file="../include/header.jspf" %>
<%-- OAuthController.getOAuthConsumersByUserId: GET /developers/apps (appList: the user's OAuth consumers) --%>
<h1>My applications</h1>
<p><a href="${e}/developers/create">Register an application</a></p>
<c:choose>
  <c:when test="${empty appList}"><p>No applications.</p></c:when>
  <c:otherwise>
    <table border="1">
      <tr><th>Name</th><th>Description</th><th>Callback URL</th><th>Key</th></tr>
      <c:forEach var="app" items="${appList}">
        <tr>
          <td><a href="${e}/developers/app/${app.consumerId}"><c:out value="${app.consumerName}"/></a></td>
          <td><c:out value="${app.description}"/></td>
          <td><c:out value="${app.callbackURL}"/></td>
          <td><c:out value="${app.consumerKey}"/></td>
        </tr>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>
<%@ include file="../include/footer.jspf" %>
