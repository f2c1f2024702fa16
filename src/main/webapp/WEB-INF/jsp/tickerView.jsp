<%-- ThumbnailViewController's "ticker" widget format: the titles of searchResult in one line. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${title}"/>
<%@ include file="include/header.jspf" %>
<p class="ticker"><c:forEach items="${searchResult.results}" var="r" varStatus="st">
<a href="<luna:DetailURL id='${r.identity}' title='${r.displayName}'/>" target="_top"><c:out value="${r.displayName}"/></a>${st.last ? '' : ' &middot; '}
</c:forEach></p>
<%@ include file="include/footer.jspf" %>
