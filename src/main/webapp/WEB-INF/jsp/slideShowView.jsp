<%-- SlideShowController (group, search and collection slide shows): the first batch of media (sr for a group or a
     search, media for a collection), shown one at a time; maxNumMedia is how many the whole show has. The later
     batches of a group (its completeIdList) or a collection (mediaCollection) are asked for from the batch URLs. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${empty title ? 'Slide show' : title}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>"><spring:message code="detail.back" text="Back"/></a></p></c:if>
<c:set var="slides" value="${not empty sr ? sr.results : media}"/>
<p><button type="button" onclick="slide(-1)">&laquo;</button> <span id="slideLabel"></span> <button type="button" onclick="slide(1)">&raquo;</button>
 (<c:out value="${fn:length(slides)}"/> / <c:out value="${maxNumMedia}"/>)</p>
<c:choose>
  <c:when test="${not empty group}"><c:set var="idList"><c:forEach items="${completeIdList}" var="id" varStatus="s">${s.first ? '' : ','}${id}</c:forEach></c:set>
    <c:url var="batchUrl" value="/servlet/slideShow/groupBatch"><c:param name="mgid" value="${group.id}"/><c:param name="idList" value="${idList}"/></c:url></c:when>
  <c:when test="${not empty mediaCollection}"><c:url var="batchUrl" value="/servlet/slideShow/collectionBatch/${mediaCollection.id}"/></c:when>
</c:choose>
<div id="slides" data-batch="<c:out value='${batchUrl}'/>" data-max="<c:out value='${maxNumMedia}'/>" data-detail="<c:url value='/servlet/detail/'/>">
<c:forEach items="${slides}" var="r" varStatus="st">
  <div class="slide" id="slide${st.index}">
    <c:set var="bigUrl" value="${r['class'].simpleName eq 'LuceneMediaResult' ? r.attributes['urlSize3'] : r.urlSize3}"/>
    <%@ include file="include/mediaThumb.jspf" %>
    <p><img src="<c:out value='${not empty bigUrl ? bigUrl : thumbUrl}'/>" alt="" style="max-width:100%;max-height:80vh"></p>
    <p><a href="<luna:DetailURL id='${r.identity}' title='${r.displayName}'/>"><c:out value="${r.displayName}"/></a></p>
  </div>
</c:forEach>
</div>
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
var box = document.getElementById('slides'), batchUrl = box.getAttribute('data-batch'), next = total;
function addSlide(m) {
  var div = document.createElement('div'), img = document.createElement('img'), a = document.createElement('a');
  img.src = m.urlSize3 || m.urlSize2 || m.urlSize1 || m.urlSize0 || ''; img.alt = ''; img.style.maxWidth = '100%'; img.style.maxHeight = '80vh';
  a.href = box.getAttribute('data-detail') + encodeURIComponent(m.identity); a.textContent = m.displayName || '';
  div.className = 'slide'; div.id = 'slide' + total; div.style.display = 'none';
  div.appendChild(document.createElement('p')).appendChild(img); div.appendChild(document.createElement('p')).appendChild(a);
  box.appendChild(div); total++;
}
function nextBatch() {
  if (!batchUrl || next >= (+box.getAttribute('data-max') || 0)) { return; }
  var xhr = new XMLHttpRequest();
  xhr.open('GET', batchUrl + (batchUrl.indexOf('?') < 0 ? '?' : '&') + 'os=' + next + '&batchSize=20');
  xhr.onload = function () {
    var r = {}; try { r = JSON.parse(xhr.responseText); } catch (e) { return; }
    (r instanceof Array ? r : r.results || []).forEach(addSlide);
    next += 20; slide(0); nextBatch();
  };
  xhr.send();
}
nextBatch();
</script>
<%@ include file="include/footer.jspf" %>
