<%-- SlideShowController.handlePresentationSlideShow: a presentation (presentation) shown slide by slide; the slides
     come from /slideShow/presentationSlides (JSON: description and slideImages[].media of each slide). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle" value="${empty presentation ? 'Presentation' : presentation.displayName}"/>
<%@ include file="include/header.jspf" %>
<c:choose>
<c:when test="${empty presentation}"><p><spring:message code="presentations.notFound" text="The presentation could not be found."/></p>
<c:set var="uriParts" value="${fn:split(requestScope['javax.servlet.forward.request_uri'], '/')}"/>
<spring:message code="link.slideShow.password.request.url" var="passwordUrl"/>
<p><a href="<c:url value='/servlet${passwordUrl}'><c:param name='pid' value='${empty param.pid ? uriParts[fn:length(uriParts) - 1] : param.pid}'/></c:url>"><spring:message code="presentations.passwordRequired" text="This presentation is locked"/>: <spring:message code="common.open" text="Open"/></a></p></c:when>
<c:otherwise>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>"><spring:message code="detail.back" text="Back"/></a></p></c:if>
<c:if test="${not empty presentation.description}"><p><c:out value="${presentation.description}"/></p></c:if>
<p><button type="button" onclick="show(-1)">&laquo;</button> <span id="slideLabel"></span> <button type="button" onclick="show(1)">&raquo;</button></p>
<div id="slide"></div>
<script>
var slides = [], current = 0;
function show(d) {
  var box = document.getElementById('slide');
  if (!slides.length) { box.textContent = '-'; return; }
  current = Math.max(0, Math.min(slides.length - 1, current + d));
  var s = slides[current];
  box.innerHTML = '';
  var p = document.createElement('p'); p.textContent = s.description || ''; box.appendChild(p);
  (s.slideImages || []).forEach(function (si) {
    var m = si.media || {}, img = document.createElement('img');
    img.src = m.urlSize3 || m.urlSize2 || m.urlSize1 || m.urlSize0 || m.largestUrlAvailable || ''; img.alt = m.displayName || ''; img.style.maxWidth = '100%';
    box.appendChild(img);
  });
  document.getElementById('slideLabel').textContent = (current + 1) + '/' + slides.length;
}
var xhr = new XMLHttpRequest();
xhr.open('GET', '<c:url value="/servlet/slideShow/presentationSlides"/>?pid=${presentation.id}');
xhr.onload = function () { try { var r = JSON.parse(xhr.responseText); slides = r instanceof Array ? r : []; } catch (e) {} show(0); };
xhr.send();
</script>
</c:otherwise>
</c:choose>
<%@ include file="include/footer.jspf" %>
