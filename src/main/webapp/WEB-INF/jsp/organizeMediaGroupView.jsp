<%-- MediaGroupsController.handleOrganizeMediaGroup: the media of the user's group (formBackingObject, media) in their
     order, sorted by up to three fields (actionType=sort, sort1..sort3: field ids of mediaFields) or moved one by one
     (/groups/reorder: wmid before pmid); goTo opens another of the user's groups (myMediaGroups). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.organize" text="Organize"/>: <c:out value="${formBackingObject.displayName}"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:GroupURL value='${formBackingObject}'/>"><spring:message code="groups.view" text="View the group"/></a>
 | <a href="<c:url value='/servlet/groups/manage'><c:param name='mgid' value='${formBackingObject.id}'/></c:url>"><spring:message code="groups.manage" text="Manage"/></a></p>
<form action="<c:url value='/servlet/groups/organize'/>" method="post">
  <input type="hidden" name="mgid" value="${formBackingObject.id}"><input type="hidden" name="actionType" value="sort">
  <spring:message code="groups.sortBy" text="Sort by"/>
  <c:forEach begin="1" end="3" var="i">
    <c:set var="sortKey" value="sort${i}"/>
    <select name="sort${i}"><option value="-1">-</option>
    <c:forEach items="${mediaFields}" var="mf"><option value="${mf.fieldId}" ${requestScope[sortKey] eq mf.fieldId ? 'selected' : ''}><c:out value="${mf.displayName}"/></option></c:forEach>
    </select>
  </c:forEach>
  <input type="submit" value="<spring:message code='thumbnails.apply' text='Apply'/>">
</form>
<form action="<c:url value='/servlet/groups/reorder'/>" method="post">
  <input type="hidden" name="mgid" value="${formBackingObject.id}">
  <spring:message code="groups.move" text="Move"/>
  <select name="wmid"><c:forEach items="${media}" var="r"><option value="<c:out value='${r.identity}'/>"><c:out value="${r.displayName}"/></option></c:forEach></select>
  <spring:message code="groups.before" text="before"/>
  <select name="pmid"><c:forEach items="${media}" var="r"><option value="<c:out value='${r.identity}'/>"><c:out value="${r.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='common.go' text='Go'/>">
</form>
<form action="<c:url value='/servlet/groups/organize'/>" method="get">
  <input type="hidden" name="mgid" value="${formBackingObject.id}"><input type="hidden" name="actionType" value="goTo">
  <select name="targetGroup"><c:forEach items="${myMediaGroups}" var="tg"><option value="${tg.id}"><c:out value="${tg.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='groups.goTo' text='Go to group'/>">
</form>
<ol>
<c:forEach items="${media}" var="r">
  <%@ include file="include/mediaThumb.jspf" %>
  <li><a href="<luna:DetailURL id='${r.identity}' title='${r.displayName}'/>"><c:if test="${not empty thumbUrl}"><img src="<c:out value='${thumbUrl}'/>" alt="" height="48"></c:if> <c:out value="${r.displayName}"/></a></li>
</c:forEach>
</ol>
<%@ include file="include/footer.jspf" %>
