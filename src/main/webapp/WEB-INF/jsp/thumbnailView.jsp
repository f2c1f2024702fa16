<%-- ThumbnailViewController.handleViewAll (and the default thumbnail view): all media of the collections in context. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${title}"/>
<c:if test="${empty pageTitle}"><c:set var="pageTitle"><spring:message code="thumbnailView.browse.all.title" text="All media"/></c:set></c:if>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:WidgetURL destination='creator'/>"><spring:message code="link.widgets.create" text="Create a widget"/></a></p>
<%@ include file="include/thumbnails.jspf" %>
<%@ include file="include/footer.jspf" %>
