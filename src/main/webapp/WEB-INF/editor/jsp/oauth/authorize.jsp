<%@ include file="../include/taglibs.jspf" %>
<%-- OAuthController: GET /oauth/authorize (appName); POST /oauth/authorize (username, password, the OAuth
     request's oauth_token and oauth_callback) answers with this page again when the login is refused --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Authorize</title></head>
<body>
<h1>Authorize <c:out value="${empty appName ? 'the application' : appName}"/></h1>
<c:if test="${not empty error}"><p><strong><c:out value="${error}"/></strong></p></c:if>
<c:if test="${not empty message}"><p><strong><c:out value="${message}"/></strong></p></c:if>
<p>Log in to let the application use the collections you may edit.</p>
<form method="post" action="${e}/oauth/authorize">
  <input type="hidden" name="oauth_token" value="<c:out value='${param.oauth_token}'/>">
  <input type="hidden" name="oauth_callback" value="<c:out value='${param.oauth_callback}'/>">
  <p><label>User name <input type="text" name="username"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><input type="submit" value="Authorize"></p>
</form>
</body>
</html>
