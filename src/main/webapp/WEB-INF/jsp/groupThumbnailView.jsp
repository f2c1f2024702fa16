<%-- ThumbnailViewController.handleViewGroup: the media of one group (group), with its slide show, export and,
     for its owner, the edit/manage/organize links. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${empty group ? 'Group' : group.displayName}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty group}">
<c:if test="${not empty group.description}"><p><c:out value="${group.description}"/></p></c:if>
<p><spring:message code="groups.owner" text="Owner"/>: <c:out value="${group.username}"/>
 | <a href="<luna:SlideShowURL value='${group}'/>"><spring:message code="thumbnails.slideShow" text="Slide show"/></a>
 | <a href="<luna:ExportURL value='${group}'/>"><spring:message code="thumbnails.export" text="Export"/></a>
 | <a href="<luna:ExportURL value='${group}' powerpoint='true'/>"><spring:message code="groups.exportPowerPoint" text="PowerPoint"/></a>
 <c:choose>
 <c:when test="${loggedIn and authEntity.id eq group.userId}">
 | <a href="<c:url value='/servlet/groups/edit'><c:param name='mgid' value='${group.id}'/></c:url>"><spring:message code="common.edit" text="Edit"/></a>
 | <a href="<c:url value='/servlet/groups/manage'><c:param name='mgid' value='${group.id}'/></c:url>"><spring:message code="groups.manage" text="Manage"/></a>
 | <a href="<c:url value='/servlet/groups/organize'><c:param name='mgid' value='${group.id}'/></c:url>"><spring:message code="groups.organize" text="Organize"/></a>
 </c:when>
 <c:when test="${loggedIn}">
 | <a href="<c:url value='/servlet/groups/clone'><c:param name='mgid' value='${group.id}'/></c:url>"><spring:message code="groups.clone" text="Copy this group"/></a>
 </c:when>
 </c:choose></p>
</c:if>
<c:if test="${empty group}">
<c:set var="uriParts" value="${fn:split(requestScope['javax.servlet.forward.request_uri'], '/')}"/>
<spring:message code="link.mediaGroup.password.request.url" var="passwordUrl"/>
<p><a href="<c:url value='/servlet${passwordUrl}'><c:param name='mgid' value='${empty param.mgid ? uriParts[fn:length(uriParts) - 1] : param.mgid}'/></c:url>"><spring:message code="groups.passwordRequired" text="This group is locked"/>: <spring:message code="common.open" text="Open"/></a></p>
</c:if>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
