<%-- MediaBookController.handleShowBook: a book (media) read page by page; the pages come from /book/thumbnails
     (JSON: displayTitle, urlSize0 of each page). --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${empty media ? 'Book' : mediaTitle}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty media}">
<p><a href="<luna:DetailURL id='${media.identity}' title='${mediaTitle}'/>"><spring:message code="book.details" text="Details"/></a>
 | <a href="<c:url value='/servlet/book/pages/${media.identity}'/>"><spring:message code="detail.bookPages" text="All pages"/></a></p>
<p><button type="button" id="prev">&laquo;</button> <span id="pageLabel"></span> <button type="button" id="next">&raquo;</button>
<c:if test="${loggedIn}"> <button type="button" id="addPage"><spring:message code="book.addPage" text="Add this page to my default group"/></button></c:if>
 <span id="bookStatus"></span></p>
<p><img id="pageImage" alt="" style="max-width:100%"></p>
<script>
(function () {
  var mid = '<spring:escapeBody javaScriptEscape="true">${media.identity}</spring:escapeBody>', pages = [], n = 0;
  function show() {
    if (!pages.length) { return; }
    document.getElementById('pageImage').src = pages[n].urlSize0;
    document.getElementById('pageLabel').textContent = (pages[n].displayTitle || '') + ' (' + (n + 1) + '/' + pages.length + ')';
  }
  var xhr = new XMLHttpRequest();
  xhr.open('GET', '<c:url value="/servlet/book/thumbnails"/>?mid=' + encodeURIComponent(mid));
  xhr.onload = function () { try { pages = JSON.parse(xhr.responseText) || []; } catch (e) { pages = []; } show(); };
  xhr.send();
  document.getElementById('prev').onclick = function () { if (n > 0) { n--; show(); } };
  document.getElementById('next').onclick = function () { if (n < pages.length - 1) { n++; show(); } };
  var add = document.getElementById('addPage');
  if (add) { add.onclick = function () {
    var x = new XMLHttpRequest();
    x.open('POST', '<c:url value="/servlet/book/addPage"/>?mid=' + encodeURIComponent(mid) + '&pageId=' + n);
    x.onload = function () { try { document.getElementById('bookStatus').textContent = JSON.parse(x.responseText).message; } catch (e) {} };
    x.send();
  }; }
})();
</script>
</c:if>
<%@ include file="include/footer.jspf" %>
