<%-- HomeController.handleMaintenanceMode: the site is down for maintenance (SiteMaintenanceInterceptor). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="maintenance.title" text="Maintenance"/></c:set>
<c:set var="template" value="empty"/>
<%@ include file="include/header.jspf" %>
<p><spring:message code="maintenance.message" text="The library is being maintained. Please come back later."/></p>
<%@ include file="include/footer.jspf" %>
