<%@ include file="include/header.jspf" %>
<%-- LabelController.get: /label/get/{id} (id, label, mediaList, pagedResults, userMsg, starLabelId, labelList, labelEditList,
     filterList, batchList, allowCopyMove) --%>
<h1>Label <c:out value="${label.name}"/></h1>
<c:if test="${not empty label.description}"><p><c:out value="${label.description}"/></p></c:if>
<c:if test="${empty label}"><p>Label ${id} is not yours to see.</p></c:if>
<c:if test="${not empty userMsg}"><p><c:out value="${userMsg}"/></p></c:if>
<%@ include file="include/mediaList.jspf" %>
<%@ include file="include/footer.jspf" %>
