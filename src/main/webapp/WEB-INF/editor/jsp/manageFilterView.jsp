<%@ include file="include/header.jspf" %>
<%-- MediaController.manageFilters: /media/manageFilters (filterList); SearchController: POST /search/saveSearch
     (filterId, query, filterName, isPublic, addToQuickList) and POST /search/filter (filterId, actionReq) --%>
<h1>Saved searches</h1>
<c:choose>
<c:when test="${empty filterList}"><p>No saved searches.</p></c:when>
<c:otherwise>
<table border="1">
  <tr><th>Name</th><th>Query</th><th>Shared</th><th>Quick list</th><th></th></tr>
  <c:forEach var="f" items="${filterList}">
  <tr>
    <td><a href="${e}${cp}/media/get?filterId=${f.id}"><c:out value="${f.name}"/></a></td>
    <td><c:out value="${f.query}"/></td>
    <td>${f['public'] ? 'yes' : 'no'}</td>
    <td>${f.inQuickList ? 'yes' : 'no'}</td>
    <td><form method="post" action="${e}${cp}/search/filter">
      <input type="hidden" name="filterId" value="${f.id}">
      <button type="submit" name="actionReq" value="${f['public'] ? 'shareX' : 'share'}">${f['public'] ? 'Unshare' : 'Share'}</button>
      <button type="submit" name="actionReq" value="delete">Delete</button>
    </form></td>
  </tr>
  </c:forEach>
</table>
</c:otherwise>
</c:choose>
<h2>Save a search</h2>
<form method="post" action="${e}${cp}/search/saveSearch">
  <p><label>Name <input type="text" name="filterName"></label></p>
  <p><label>Query <input type="text" name="query" size="60" value="<c:out value='${param.q}'/>"></label></p>
  <p><label><input type="checkbox" name="isPublic" value="true"> shared</label>
     <label><input type="checkbox" name="addToQuickList" value="true"> in the quick list</label></p>
  <p><input type="submit" value="Save"></p>
</form>
<%@ include file="include/footer.jspf" %>
