<%-- MediaGroupsController.handleMediaGroups / handleSearchMediaGroups: a sample of the public groups (or those found),
     the user's own groups by folder, and the two search forms. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="groups.title" text="Groups"/></c:set>
<%@ include file="include/header.jspf" %>
<h2><spring:message code="groups.public" text="Public groups"/></h2>
<form action="<c:url value='/servlet/groups/search'/>" method="get">
  <label><spring:message code="groups.searchText" text="Name or description"/> <input type="text" name="searchText" value="<c:out value='${formBackingObject.searchText}'/>"></label>
  <label><spring:message code="groups.userSearchText" text="Owner"/> <input type="text" name="userSearchText" value="<c:out value='${formBackingObject.userSearchText}'/>"></label>
  <label><input type="checkbox" name="includeLocked" value="true"> <spring:message code="groups.includeLocked" text="include locked groups"/></label>
  <input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>">
</form>
<c:set var="groupItems" value="${publicMediaGroups}"/><c:set var="ownGroups" value="${false}"/>
<%@ include file="include/groupList.jspf" %>
<p><a href="<luna:MediaGroupsTotalURL/>"><spring:message code="groups.all" text="All public groups"/></a> (<c:out value="${totalGroupCount}"/>)</p>

<c:choose>
<c:when test="${loggedIn}">
<h2><spring:message code="groups.mine" text="My groups"/></h2>
<p><a href="<luna:CreateMediaGroupsURL/>"><spring:message code="groups.create" text="Create a group"/></a>
 | <a href="<c:url value='/servlet/folders/create'><c:param name='returnUrl' value='groups'/></c:url>"><spring:message code="folders.create" text="Create a folder"/></a></p>
<form action="<c:url value='/servlet/groups/search'/>" method="get">
  <input type="text" name="mySearchText" value="<c:out value='${myFormBackingObject.searchText}'/>">
  <label><input type="checkbox" name="myIncludeLocked" value="true"> <spring:message code="groups.includeLocked" text="include locked groups"/></label>
  <input type="submit" value="<spring:message code='groups.searchMine' text='Search my groups'/>">
</form>
<c:set var="ownGroups" value="${true}"/>
<c:forEach items="${myFolders}" var="folder">
  <h3><c:out value="${folder.folderName}"/>
    <small><a href="<c:url value='/servlet/folders/edit'><c:param name='fid' value='${folder.id}'/><c:param name='returnUrl' value='/luna/servlet/groups'/></c:url>"><spring:message code="common.edit" text="Edit"/></a></small></h3>
  <c:set var="groupItems" value="${null}"/>
  <ul><c:forEach items="${myMediaGroups}" var="g"><c:if test="${g.folderId eq folder.id}">
    <li><a href="<luna:GroupURL value='${g}'/>"><c:out value="${g.displayName}"/></a></li></c:if></c:forEach></ul>
</c:forEach>
<h3><spring:message code="groups.allMine" text="All my groups"/></h3>
<c:set var="groupItems" value="${myMediaGroups}"/>
<%@ include file="include/groupList.jspf" %>
</c:when>
<c:otherwise><p><a href="<luna:LoginURL/>"><spring:message code="groups.loginForOwn" text="Log in to make your own groups"/></a></p></c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
