<%-- LoginController.handleForgotPassword: the e-mail address to which a new password is sent. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="login.forgotPassword" text="Forgot your password?"/></c:set>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty loginMessage}"><p class="message"><spring:message code="${loginMessage}" text="${loginMessage}" htmlEscape="true"/></p></c:if>
<form action="<c:url value='/servlet/forgotPassword'/>" method="post">
  <p><label><spring:message code="register.email" text="E-mail"/><br><input type="text" name="email" size="40" value="<c:out value='${param.email}'/>"></label></p>
  <p><input type="submit" value="<spring:message code='login.sendPassword' text='Send'/>"></p>
</form>
<%@ include file="include/footer.jspf" %>
