<%@ include file="include/taglibs.jspf" %>
<%-- LoginController (GET shows, POST /login with username, password, autoLogin) and OAuthController's
     sendToAuthorizePage (CONS_DESC, CALLBACK, TOKEN: the form then posts to /oauth/authorize) --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${empty title ? 'Log in' : title}"/></title></head>
<body>
<h1><c:out value="${empty title ? 'Log in' : title}"/></h1>
<c:if test="${not empty error}"><p><strong>${error}</strong></p></c:if>
<c:if test="${not empty message}"><p><strong><c:out value="${message}"/></strong></p></c:if>
<c:if test="${isUserLoggedIn}">
  <p>You are logged in but may not use <c:out value="${isCollectionManagerRequest ? 'the collection manager' : 'the library'}"/>.
  <a href="${e}/logout">Log out</a></p>
</c:if>
<c:if test="${isCollectionEditor}"><p>Log in to manage collections and templates.</p></c:if>
<c:choose>
  <c:when test="${not empty TOKEN}">
    <p>Authorize <c:out value="${CONS_DESC}"/> to use your account.</p>
    <c:set var="loginAction" value="${e}/oauth/authorize"/>
  </c:when>
  <c:otherwise><c:set var="loginAction" value="${e}/login"/></c:otherwise>
</c:choose>
<form method="post" action="${loginAction}">
  <c:if test="${not empty TOKEN}">
    <input type="hidden" name="oauth_token" value="<c:out value='${TOKEN}'/>">
    <input type="hidden" name="oauth_callback" value="<c:out value='${CALLBACK}'/>">
  </c:if>
  <p><label>User name <input type="text" name="username" value="<c:out value='${login.username}${loginForm.username}'/>"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
