<%-- HomeController.handleComingSoon / handleMediaTemplate: a page that is not there yet (request attribute
     mediaPlayer=true when a media player template was asked for). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="comingSoon.title" text="Coming soon"/></c:set>
<%@ include file="include/header.jspf" %>
<p><spring:message code="comingSoon.message" text="This page is coming soon."/>
<c:if test="${requestScope.mediaPlayer eq 'true'}"><spring:message code="comingSoon.mediaPlayer" text="(media player)"/></c:if></p>
<%@ include file="include/footer.jspf" %>
