<%-- No access (403): SimpleMappingExceptionResolver for AuthenticationFailureException and
     InsufficientPermissionException (exception), and the controllers that refuse a page (error). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="accessError.title" text="Access denied"/></c:set>
<%@ include file="include/header.jspf" %>
<c:if test="${empty error and not empty exception}"><p><c:out value="${exception.message}"/></p></c:if>
<c:if test="${not loggedIn}"><p><a href="<luna:LoginURL/>"><spring:message code="nav.login" text="Log in"/></a></p></c:if>
<%@ include file="include/footer.jspf" %>
