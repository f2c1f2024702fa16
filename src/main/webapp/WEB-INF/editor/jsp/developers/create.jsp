<%@ include file="../include/header.jspf" %>
<%-- OAuthController: GET/POST /developers/create, GET /developers/app/{id} (formAction, appname, description,
     callbackUrl, created, key, secret, error); the form posts appName, shortDescription, callbackURL --%>
<h1>Application</h1>
<c:if test="${not empty error}"><p><strong><c:out value="${error}"/></strong></p></c:if>
<c:if test="${created}">
  <p>The application is registered.</p>
  <table border="1">
    <tr><th>Name</th><td><c:out value="${appname}"/></td></tr>
    <tr><th>Description</th><td><c:out value="${description}"/></td></tr>
    <tr><th>Callback URL</th><td><c:out value="${callbackUrl}"/></td></tr>
    <tr><th>Consumer key</th><td><c:out value="${key}"/></td></tr>
    <tr><th>Consumer secret</th><td><c:out value="${secret}"/></td></tr>
  </table>
  <p><a href="${e}/developers/apps">My applications</a></p>
</c:if>
<c:if test="${not created}">
<form method="post" action="<c:out value='${formAction}' default='${e}/developers/create'/>">
  <p><label>Name <input type="text" name="appName" value="<c:out value='${appname}'/>"></label></p>
  <p><label>Description <textarea name="shortDescription" rows="3" cols="60"><c:out value="${description}"/></textarea></label></p>
  <p><label>Callback URL <input type="text" name="callbackURL" size="60" value="<c:out value='${callbackUrl}'/>"></label></p>
  <p><input type="submit" value="Register"></p>
</form>
</c:if>
<%@ include file="../include/footer.jspf" %>
