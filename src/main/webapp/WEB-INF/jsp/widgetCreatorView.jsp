<%-- WidgetController.handleWidgetCreator (/widget/<page>): embed code for the page after /widget, in the widget
     formats the thumbnail and detail controllers serve (widgetFormat simple, ticker, fancy). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="link.widgets.create" text="Create a widget"/></c:set>
<%@ include file="include/header.jspf" %>
<%-- the tag's URL is already escaped for HTML and carries the default widgetFormat, which each code replaces --%>
<c:set var="widgetUrl"><luna:WidgetURL destination="external"/></c:set>
<spring:message code="widgetCreator.default.output.format" var="defaultFormat"/>
<p><spring:message code="widget.page" text="Page"/>: <a href="${widgetUrl}">${widgetUrl}</a></p>
<c:forEach items="simple,ticker,fancy" var="wf">
  <h2><c:out value="${wf}"/></h2>
  <c:set var="embedUrl" value="${fn:replace(widgetUrl, 'widgetFormat='.concat(defaultFormat), 'widgetFormat='.concat(wf))}"/>
  <p><a href="${embedUrl}"><spring:message code="widget.preview" text="Preview"/></a></p>
  <textarea rows="2" cols="100" readonly>&lt;iframe src="<c:out value='${embedUrl}'/>" width="400" height="300"&gt;&lt;/iframe&gt;</textarea>
</c:forEach>
<%@ include file="include/footer.jspf" %>
