<%-- LoginController (handleLogin, the add-media / add-page / clone-group logins, handleLogout, a failed login): the
     login form (username, password, returnUrl, the reCAPTCHA challenge when the controller sets
     recaptchaPublicKey), posted to the login path that matches the pending action. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="login.title" text="Log in"/></c:set>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty loginMessage}"><p class="message"><spring:message code="${loginMessage}" text="${loginMessage}" htmlEscape="true"/></p></c:if>
<c:set var="loginAction"><luna:LoginURL addMediaToDefaultGroup="${addMediaToDefaultGroup}" addPageToDefaultGroup="${addPageToDefaultGroup}" cloneMediaGroup="${cloneMediaGroup}" mediaId="${mediaId}" pageId="${pageId}" mediaGroupId="${mediaGroupId}"/></c:set>
<form action="<c:out value='${not empty secureLoginUrl ? secureLoginUrl : loginAction}'/>" method="post">
  <c:if test="${not empty returnUrl}"><input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>"></c:if>
  <p><label><spring:message code="login.username" text="User name"/><br><input type="text" name="username" value="<c:out value='${username}'/>"></label></p>
  <p><label><spring:message code="login.password" text="Password"/><br><input type="password" name="password"></label></p>
  <c:if test="${not empty recaptchaPublicKey}">
  <%-- the challenge as recaptcha4j's createRecaptchaHtml writes it (without the noscript frame): the server's script
       writes the image and the fields recaptcha_challenge_field and recaptcha_response_field --%>
  <c:url var="challengeUrl" value="${applicationScope.recaptchaServer}/challenge"><c:param name="k" value="${recaptchaPublicKey}"/></c:url>
  <div><spring:message code="login.captcha" text="Please answer the check"/>:
    <script type="text/javascript" src="<c:out value='${challengeUrl}'/>"></script></div>
  </c:if>
  <p><input type="submit" value="<spring:message code='login.submit' text='Log in'/>"></p>
</form>
<p><a href="<c:url value='/servlet/forgotPassword'/>"><spring:message code="login.forgotPassword" text="Forgot your password?"/></a>
 | <a href="<luna:RegisterURL/>"><spring:message code="nav.register" text="Register"/></a></p>
<%@ include file="include/footer.jspf" %>
