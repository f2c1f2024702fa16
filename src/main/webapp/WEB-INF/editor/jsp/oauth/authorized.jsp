<%@ include file="../include/taglibs.jspf" %>
<%-- OAuthController.handleAuthorize: the authorization ended without a redirect to the consumer --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Authorization</title></head>
<body>
<h1>Authorization</h1>
<c:choose>
  <c:when test="${not empty message}"><p><strong><c:out value="${message}"/></strong></p>
    <p><a href="${e}/oauth/authorize?oauth_token=${fn:escapeXml(param.oauth_token)}">Try again</a></p></c:when>
  <c:otherwise><p>The authorization request has been handled. You may close this window.</p></c:otherwise>
</c:choose>
</body>
</html>
