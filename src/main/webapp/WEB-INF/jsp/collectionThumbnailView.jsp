<%-- ThumbnailViewController.handleViewCollection: the media of one collection (mediaCollection). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${empty title ? collectionName : title}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty mediaCollection}">
<p><a href="<luna:MediaCollectionHomePageURL value='${mediaCollection}'/>"><spring:message code="collections.homePage" text="home page"/></a>
 | <a href="<c:url value='/servlet/slideShow/collection/${mediaCollection.abbreviatedName}'/>"><spring:message code="thumbnails.slideShow" text="Slide show"/></a>
<c:if test="${not empty mediaCollection.copyrightStatement}"><br><c:out value="${mediaCollection.copyrightStatement}"/></c:if></p>
</c:if>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
