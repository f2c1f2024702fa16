<%-- WidgetController.handleWidgetCreator (/widget/<page>): embed code for the page after /widget, in the widget
     formats the thumbnail and detail controllers serve (widgetFormat simple, ticker, fancy). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="link.widgets.create" text="Create a widget"/></c:set>
<%@ include file="include/header.jspf" %>
<c:set var="widgetUrl"><luna:WidgetURL destination="external"/></c:set>
<p><spring:message code="widget.page" text="Page"/>: <a href="<c:out value='${widgetUrl}'/>"><c:out value="${widgetUrl}"/></a></p>
<c:set var="sep" value="${fn:contains(widgetUrl, '?') ? '&' : '?'}"/>
<c:forEach items="simple,ticker,fancy" var="wf">
  <h2><c:out value="${wf}"/></h2>
  <c:set var="embedUrl" value="${widgetUrl}${sep}widgetFormat=${wf}"/>
  <p><a href="<c:out value='${embedUrl}'/>"><spring:message code="widget.preview" text="Preview"/></a></p>
  <textarea rows="2" cols="100" readonly>&lt;iframe src="<c:out value='${embedUrl}'/>" width="400" height="300"&gt;&lt;/iframe&gt;</textarea>
</c:forEach>
<%@ include file="include/footer.jspf" %>
