<%-- MediaBookController.handleShowAllPagesThumbnailView: the pages of a book (media) as thumbnails (searchResult,
     pagedResults). --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${empty media ? 'Book' : mediaTitle}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty media}">
<p><a href="<c:url value='/servlet/book/view/${media.identity}'/>"><spring:message code="detail.readBook" text="Read the book"/></a></p>
</c:if>
<c:set var="hideSort" value="${true}"/>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
