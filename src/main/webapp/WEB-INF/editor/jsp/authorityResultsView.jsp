<%@ include file="include/header.jspf" %>
<%-- FindRecordsController (/find/{lcid}/[{part}/]all or ?q=): FIELDS, authorityDisplayName, ename, part, type, checkbox,
     action, flds, sort, q, lunaCollectionId, start, size. The checked ids go to the merge (/merge/{lcid}/{part}?id=). --%>
<h1><c:out value="${empty authorityDisplayName ? 'Records' : authorityDisplayName}"/></h1>
<form method="get" action="${e}/find/${lunaCollectionId}${empty part ? '' : '/'}${part}/">
  <p>Query <input type="text" name="q" size="50" value="<c:out value='${q}'/>">
    Fields <select name="flds"><option value="">(default)</option>
      <c:forEach var="f" items="${FIELDS}"><option value="<c:out value='${f.key}'/>" ${f.key == flds ? 'selected' : ''}><c:out value="${f.value}"/></option></c:forEach></select>
    Size <input type="text" name="size" size="3" value="${size}">
    <input type="submit" value="Find"></p>
</form>
<c:if test="${not empty authorityMap}"><p>Authorities: <c:forEach var="a" items="${authorityMap}"><a href="${e}/find/${lunaCollectionId}/${a.key}/all"><c:out value="${a.value}"/></a> </c:forEach></p></c:if>
<c:set var="mergeAction" value="${e}/merge/${lunaCollectionId}${empty part ? '' : '/'}${part}/list"/>
<c:if test="${not empty action}"><c:set var="mergeAction" value="${action}"/></c:if>
<form method="get" action="${mergeAction}">
  <%@ include file="include/resultSet.jspf" %>
  <p><input type="submit" value="Merge the chosen records"></p>
</form>
<p>
  <c:if test="${start > 0}"><a href="?q=${fn:escapeXml(q)}&amp;flds=${fn:escapeXml(flds)}&amp;size=${size}&amp;start=${start - size < 0 ? 0 : start - size}">Previous</a></c:if>
  <a href="?q=${fn:escapeXml(q)}&amp;flds=${fn:escapeXml(flds)}&amp;size=${size}&amp;start=${start + size}">Next</a>
</p>
<%@ include file="include/footer.jspf" %>
