<%@ include file="../include/header.jspf" %>
<%-- MergeFindController (/merge/{lcid}/{part}?id=..): the chosen records (mergeIds, q built from them, checkbox false, FIELDS).
     Choosing the record to keep and posting id with the others as mergeIds starts the merge job. --%>
<h1>Merge records</h1>
<p>Choose the record the others are merged into.</p>
<form method="get" action="${e}/merge/${lunaCollectionId}${empty part ? '' : '/'}${part}/go">
  <%@ include file="../include/resultSet.jspf" %>
  <c:forEach var="m" items="${mergeIds}"><input type="hidden" name="mergeIds" value="<c:out value='${m}'/>"></c:forEach>
  <p><input type="submit" value="Merge"></p>
</form>
<%@ include file="../include/footer.jspf" %>
