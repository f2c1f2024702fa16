<%@ page contentType="application/atom+xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %><%@ taglib prefix="luna" uri="http://selmevia.com/insight/tags" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%--
  ThumbnailViewController's "rss" mode (mode=rss): the media of searchResult as an Atom feed.
--%><?xml version="1.0" encoding="UTF-8"?>
<feed xmlns="http://www.w3.org/2005/Atom">
  <title><c:out value="${empty title ? 'Library' : title}"/></title>
  <id><c:out value="${pageContext.request.scheme}://${header.host}${requestScope['javax.servlet.forward.request_uri']}"/></id>
  <jsp:useBean id="now" class="java.util.Date"/>
  <updated><fmt:formatDate value="${now}" pattern="yyyy-MM-dd'T'HH:mm:ss'Z'" timeZone="UTC"/></updated>
  <c:forEach items="${searchResult.results}" var="r">
  <c:set var="detailUrl"><luna:DetailURL id="${r.identity}" title="${r.displayName}"/></c:set>
  <entry>
    <title><c:out value="${r.displayName}"/></title>
    <id><c:out value="${detailUrl}"/></id>
    <link href="<c:out value='${detailUrl}'/>"/>
    <updated><fmt:formatDate value="${now}" pattern="yyyy-MM-dd'T'HH:mm:ss'Z'" timeZone="UTC"/></updated>
    <summary><c:forEach items="${r.summaryFieldValues}" var="fv"><c:out value="${fv.field.displayName}: ${fv.value} "/></c:forEach></summary>
  </entry>
  </c:forEach>
</feed>
