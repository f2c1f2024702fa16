<%-- DetailViewController.handleDetailView: one media item (media) with its metadata, export, add-to-group (myGroups,
     defaultGroup), IIIF manifest and book links. --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${empty media ? 'Media' : mediaTitle}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty previous}"><p><a href="<c:out value='${previous}'/>"><spring:message code="detail.back" text="Back"/></a></p></c:if>
<c:if test="${not empty media}">
<c:if test="${not empty media.collection}"><p><spring:message code="detail.collection" text="Collection"/>:
  <a href="<luna:MediaCollectionURL value='${media.collection}'/>"><c:out value="${media.collection.collectionName}"/></a></p></c:if>
<%@ include file="include/mediaDetail.jspf" %>
<p>
  <c:if test="${media.book}"><a href="<c:url value='/servlet/book/view/${media.identity}'/>"><spring:message code="detail.readBook" text="Read the book"/></a> |
    <a href="<c:url value='/servlet/book/pages/${media.identity}'/>"><spring:message code="detail.bookPages" text="All pages"/></a> |</c:if>
  <c:if test="${maxExportResolution ge 0}"><a href="<luna:ExportURL value='${media}'/>"><spring:message code="thumbnails.export" text="Export"/></a> |</c:if>
  <a href="<c:url value='/servlet/iiif/${mediaIIIFManifestUrl}'/>"><spring:message code="detail.iiif" text="IIIF manifest"/></a>
  <c:if test="${not empty buyLinkBaseUrl}"> | <a href="<c:out value='${buyLinkBaseUrl}${buyLinkQueryString}'/>"><c:out value="${empty buyButtonCustomText ? 'Buy' : buyButtonCustomText}"/></a></c:if>
  <c:if test="${not empty georeferencerItemUrl}"> | <a href="<c:out value='${georeferencerItemUrl}'/>"><spring:message code="detail.georeference" text="Georeference"/></a></c:if>
</p>
<c:choose>
<c:when test="${not empty user}">
<form action="<c:url value='/servlet/detailSubmit'/>" method="post">
  <input type="hidden" name="mid" value="<c:out value='${media.identity}'/>">
  <spring:message code="detail.addToGroup" text="Add to group"/>
  <select name="mgid"><c:forEach items="${myGroups}" var="g"><option value="${g.id}" ${g.id eq defaultGroup.id ? 'selected' : ''}><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="<spring:message code='common.add' text='Add'/>">
</form>
</c:when>
<c:otherwise>
<p><a href="<luna:LoginURL addMediaToDefaultGroup='true' mediaId='${media.identity}'/>"><spring:message code="detail.loginToAdd" text="Log in to add this to your group"/></a></p>
</c:otherwise>
</c:choose>
</c:if>
<%@ include file="include/footer.jspf" %>
