<%-- PresentationController.handleTotalPresentations: every public presentation (presentations), or those found. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="presentations.all" text="All public presentations"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/presentations/all'/>" method="get">
  <input type="hidden" name="search" value="true">
  <label><spring:message code="groups.searchText" text="Name or description"/> <input type="text" name="searchText" value="<c:out value='${formBackingObject.searchText}'/>"></label>
  <label><spring:message code="groups.userSearchText" text="Owner"/> <input type="text" name="userSearchText" value="<c:out value='${formBackingObject.userSearchText}'/>"></label>
  <label><input type="checkbox" name="includeLocked" value="true"> <spring:message code="groups.includeLocked" text="include locked"/></label>
  <input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>">
  <c:if test="${publicSearch}"><a href="<c:url value='/servlet/presentations/all'><c:param name='reset' value='true'/></c:url>"><spring:message code="common.reset" text="Show all"/></a></c:if>
</form>
<c:set var="presentationItems" value="${presentations}"/><c:set var="ownPresentations" value="${false}"/>
<%@ include file="include/presentationList.jspf" %>
<%@ include file="include/footer.jspf" %>
