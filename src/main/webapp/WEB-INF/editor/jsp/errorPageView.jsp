<%@ include file="include/header.jspf" %>
<%-- LabelController.get: the label id was not valid --%>
<h1>Error</h1>
<p>The page asked for could not be shown<c:if test="${not empty id}"> (<c:out value="${id}"/>)</c:if>.</p>
<%@ include file="include/footer.jspf" %>
