<%-- PresentationController.handlePresentations / handleSearchPresentations: a sample of the public presentations (or
     those found), the user's own presentations by folder, and the two search forms. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.title" text="Presentations"/></c:set>
<%@ include file="include/header.jspf" %>
<h2><spring:message code="presentations.public" text="Public presentations"/></h2>
<form action="<c:url value='/servlet/presentations/search'/>" method="get">
  <label><spring:message code="groups.searchText" text="Name or description"/> <input type="text" name="searchText" value="<c:out value='${formBackingObject.searchText}'/>"></label>
  <label><spring:message code="groups.userSearchText" text="Owner"/> <input type="text" name="userSearchText" value="<c:out value='${formBackingObject.userSearchText}'/>"></label>
  <label><input type="checkbox" name="includeLocked" value="true"> <spring:message code="groups.includeLocked" text="include locked"/></label>
  <input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>">
</form>
<c:set var="presentationItems" value="${publicPresentations}"/><c:set var="ownPresentations" value="${false}"/>
<%@ include file="include/presentationList.jspf" %>
<p><a href="<luna:PresentationTotalURL/>"><spring:message code="presentations.all" text="All public presentations"/></a> (<c:out value="${totalPresentationCount}"/>)</p>
<c:choose>
<c:when test="${loggedIn}">
<h2><spring:message code="presentations.mine" text="My presentations"/></h2>
<p><a href="<luna:CreatePresentationURL/>"><spring:message code="presentations.create" text="Create a presentation"/></a>
 | <a href="<c:url value='/servlet/folders/create'><c:param name='returnUrl' value='presentations'/></c:url>"><spring:message code="folders.create" text="Create a folder"/></a></p>
<form action="<c:url value='/servlet/presentations/search'/>" method="get">
  <input type="text" name="mySearchText" value="<c:out value='${myFormBackingObject.searchText}'/>">
  <label><input type="checkbox" name="myIncludeLocked" value="true"> <spring:message code="groups.includeLocked" text="include locked"/></label>
  <input type="submit" value="<spring:message code='presentations.searchMine' text='Search my presentations'/>">
</form>
<c:forEach items="${myFolders}" var="folder">
  <h3><c:out value="${folder.folderName}"/>
    <small><a href="<c:url value='/servlet/folders/edit'><c:param name='fid' value='${folder.id}'/><c:param name='returnUrl' value='/luna/servlet/presentations'/></c:url>"><spring:message code="common.edit" text="Edit"/></a></small></h3>
  <ul><c:forEach items="${userPresentations}" var="p"><c:if test="${p.folderId eq folder.id}">
    <li><a href="<luna:PresentationURL value='${p}'/>"><c:out value="${p.displayName}"/></a></li></c:if></c:forEach></ul>
</c:forEach>
<h3><spring:message code="presentations.allMine" text="All my presentations"/></h3>
<c:set var="presentationItems" value="${userPresentations}"/><c:set var="ownPresentations" value="${true}"/>
<%@ include file="include/presentationList.jspf" %>
</c:when>
<c:otherwise><p><a href="<luna:LoginURL/>"><spring:message code="presentations.loginForOwn" text="Log in to make your own presentations"/></a></p></c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
