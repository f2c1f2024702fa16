<%-- SlideShowController (group, search and collection slide shows): the first batch of media (sr for a group or a
     search, media for a collection), shown one at a time; maxNumMedia is how many the whole show has. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${empty title ? 'Slide show' : title}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>"><spring:message code="detail.back" text="Back"/></a></p></c:if>
<c:set var="slides" value="${not empty sr ? sr.results : media}"/>
<p><button type="button" onclick="slide(-1)">&laquo;</button> <span id="slideLabel"></span> <button type="button" onclick="slide(1)">&raquo;</button>
 (<c:out value="${fn:length(slides)}"/> / <c:out value="${maxNumMedia}"/>)</p>
<c:forEach items="${slides}" var="r" varStatus="st">
  <div class="slide" id="slide${st.index}">
    <c:set var="bigUrl" value="${r['class'].simpleName eq 'LuceneMediaResult' ? r.attributes['urlSize3'] : r.urlSize3}"/>
    <%@ include file="include/mediaThumb.jspf" %>
    <p><img src="<c:out value='${not empty bigUrl ? bigUrl : thumbUrl}'/>" alt="" style="max-width:100%;max-height:80vh"></p>
    <p><a href="<luna:DetailURL id='${r.identity}' title='${r.displayName}'/>"><c:out value="${r.displayName}"/></a></p>
  </div>
</c:forEach>
<c:if test="${not empty unavailableCollections}"><p><spring:message code="thumbnails.unavailable" text="Some media are in collections you cannot see"/>.</p></c:if>
<script>
var current = 0, total = ${fn:length(slides)};
function slide(d) {
  if (!total) { return; }
  current = (current + d + total) % total;
  for (var i = 0; i < total; i++) { document.getElementById('slide' + i).style.display = i === current ? '' : 'none'; }
  document.getElementById('slideLabel').textContent = (current + 1) + '/' + total;
}
slide(0);
</script>
<%@ include file="include/footer.jspf" %>
