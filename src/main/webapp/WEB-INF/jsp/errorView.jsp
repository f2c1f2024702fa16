<%-- Any other error (500): SimpleMappingExceptionResolver's default error view (exception). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="error.title" text="Something went wrong"/></c:set>
<%@ include file="include/header.jspf" %>
<p><spring:message code="error.message" text="The page could not be shown."/>
<c:if test="${not empty exception}"><br><c:out value="${exception['class'].simpleName}"/>: <c:out value="${exception.message}"/></c:if></p>
<%@ include file="include/footer.jspf" %>
