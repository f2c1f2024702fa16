<%-- MediaCollectionsController.handleMediaCollections: the public and the private collections. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="collections.title" text="Collections"/></c:set>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty privateCollectionList}">
<h2><spring:message code="homepage.privateCollections" text="Your collections"/></h2>
<c:set var="collectionItems" value="${privateCollectionList}"/>
<%@ include file="include/collectionList.jspf" %>
</c:if>
<h2><spring:message code="homepage.publicCollectionsTitle" text="Public collections"/></h2>
<c:set var="collectionItems" value="${publicCollectionList}"/>
<%@ include file="include/collectionList.jspf" %>
<%@ include file="include/footer.jspf" %>
