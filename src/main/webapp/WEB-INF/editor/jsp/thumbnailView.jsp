<%@ include file="include/header.jspf" %>
<%-- MediaController.get: /media/get and /{lcid}/media/get (q, search, filterId, batchId, labelId, activeIds, actionReq) --%>
<h1>Media<c:if test="${not empty lunaCollectionId}"> of <c:out value="${lunaCollectionId}"/></c:if></h1>
<c:if test="${not empty labelSelected}"><p>Label: <c:out value="${labelSelected.name}"/> <c:out value="${labelSelected.description}"/></p></c:if>
<p>
  <a href="${e}${cp}/media/get?search=myuploads">My uploads</a> |
  <a href="${e}${cp}/media/get?search=myitems">My items</a>
  <c:if test="${not empty starLabelId}"> | <a href="${e}${cp}/media/get?labelId=${starLabelId}">Starred</a></c:if>
</p>
<c:if test="${not empty filterList}">
<p>Saved searches:
  <c:forEach var="f" items="${filterList}"><a href="${e}${cp}/media/get?filterId=${f.id}"><c:out value="${f.name}"/></a> </c:forEach></p>
</c:if>
<c:if test="${not empty labelList}">
<p>Labels:
  <c:forEach var="l" items="${labelList}"><a href="${e}${cp}/media/get?labelId=${l.id}"><c:out value="${l.name}"/></a> </c:forEach></p>
</c:if>
<c:if test="${not empty batchList}">
<p>Batches:
  <c:forEach var="b" items="${batchList}"><a href="${e}${cp}/media/get?batchId=${b.batchId}"><c:out value="${b.batchName}"/></a> </c:forEach></p>
</c:if>
<c:if test="${not empty restrictionFacets}">
<p>Restrictions:
  <c:forEach var="r" items="${restrictionFacets}"><c:out value="${r.key}"/> (${r.value}) </c:forEach></p>
</c:if>
<c:if test="${not empty userThumbnailFlds}"><p>Shown fields: <c:forEach var="f" items="${userThumbnailFlds}"><c:out value="${fieldsForThumbnail[f] != null ? fieldsForThumbnail[f] : f}"/> </c:forEach></p></c:if>
<c:if test="${not empty allowedExtensions}"><p>Uploads accepted: <c:out value="${allowedExtensions}"/></p></c:if>
<%@ include file="include/mediaList.jspf" %>
<%@ include file="include/footer.jspf" %>
