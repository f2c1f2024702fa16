<%-- RegisterController.handleRegistration: the registration form (User properties checked by NewUserValidator,
     passwordConfirm, and the hidden time stamp "comment" that tells people from robots). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="register.title" text="Register"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/register'/>" method="post">
  <input type="hidden" name="formSubmit" value="true">
  <input type="hidden" name="comment" value="<c:out value='${comment}'/>">
  <p><label><spring:message code="register.username" text="User name"/><br><input type="text" name="username" maxlength="50" value="<c:out value='${username}'/>"></label></p>
  <p><label><spring:message code="register.password" text="Password (8 to 20 characters)"/><br><input type="password" name="password" maxlength="20"></label></p>
  <p><label><spring:message code="register.passwordConfirm" text="Password again"/><br><input type="password" name="passwordConfirm" maxlength="20"></label></p>
  <p><label><spring:message code="register.first.name" text="First name"/><br><input type="text" name="firstName" maxlength="25" value="<c:out value='${firstName}'/>"></label></p>
  <p><label><spring:message code="register.last.name" text="Last name"/><br><input type="text" name="lastName" maxlength="25" value="<c:out value='${lastName}'/>"></label></p>
  <p><label><spring:message code="register.email" text="E-mail"/><br><input type="text" name="email" maxlength="50" size="40" value="<c:out value='${email}'/>"></label></p>
  <p><label><spring:message code="register.defaultPageSize" text="Media per page"/>
    <select name="defaultPageSize"><c:forEach items="10,25,50,100" var="n"><option ${(empty defaultPageSize ? '50' : defaultPageSize) eq n ? 'selected' : ''}>${n}</option></c:forEach></select></label></p>
  <p><label><spring:message code="register.defaultThumbnailSize" text="Thumbnail size"/>
    <select name="defaultThumbnailSize"><c:forEach begin="0" end="4" var="n"><option ${(empty defaultThumbnailSize ? '1' : defaultThumbnailSize) eq n ? 'selected' : ''}>${n}</option></c:forEach></select></label></p>
  <p><input type="submit" value="<spring:message code='register.submit' text='Register'/>"></p>
</form>
<%@ include file="include/footer.jspf" %>
