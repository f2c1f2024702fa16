<%-- HomeController.handleHomepage / handleAllCollections / handlePublicCollections: the collections, a random
     sample of media (searchResults) and the featured media of the default group (previewMedia). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="homepage.title" text="Home"/></c:set>
<%@ include file="include/header.jspf" %>
<p><spring:message code="homepage.totalMedia" text="Media available"/>: <c:out value="${totalMediaCount}"/>
 - <a href="<luna:HomePageAllCollectionsURL/>"><spring:message code="homepage.allCollections" text="search all collections"/></a>
 - <a href="<luna:HomePagePublicCollectionsURL/>"><spring:message code="homepage.publicCollections" text="search public collections"/></a></p>

<c:if test="${not empty privateCollectionList}">
<h2><spring:message code="homepage.privateCollections" text="Your collections"/></h2>
<c:set var="collectionItems" value="${privateCollectionList}"/>
<%@ include file="include/collectionList.jspf" %>
</c:if>
<h2><spring:message code="homepage.publicCollectionsTitle" text="Public collections"/></h2>
<c:set var="collectionItems" value="${publicCollectionList}"/>
<%@ include file="include/collectionList.jspf" %>

<c:if test="${not empty previewMedia}">
<h2><spring:message code="homepage.featured" text="Featured"/></h2>
<c:set var="mediaItems" value="${previewMedia}"/>
<%@ include file="include/mediaList.jspf" %>
</c:if>

<h2><spring:message code="homepage.sample" text="From the collections"/></h2>
<c:set var="mediaItems" value="${searchResults}"/>
<%@ include file="include/mediaList.jspf" %>
<%@ include file="include/facets.jspf" %>
<%@ include file="include/footer.jspf" %>
