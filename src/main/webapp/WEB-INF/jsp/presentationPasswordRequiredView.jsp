<%-- PresentationController.handlePresentationPasswordRequest: a locked presentation (pid) asks for its password
     (presentationPassword); its slide show is then opened with it. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.passwordRequired" text="This presentation is locked"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/presentations/password'/>" method="post">
  <input type="hidden" name="pid" value="<c:out value='${param.pid}'/>">
  <label><spring:message code="presentations.create.password" text="Password"/> <input type="password" name="presentationPassword"></label>
  <input type="submit" value="<spring:message code='common.open' text='Open'/>">
</form>
<%@ include file="include/footer.jspf" %>
