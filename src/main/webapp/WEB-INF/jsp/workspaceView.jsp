<%-- WorkspaceController.handleWorkspace: the presentation workspace. The user's groups (groups) are listed; the
     rest goes through the controller's JSON calls: fetchPresentations, fetchSlides (pid), createSlide, editSlide,
     deleteSlide, fetchGroupImages (mgid), updateSlideImage + saveSlide (an image put on a slide). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="workspace.title" text="Workspace"/></c:set>
<%@ include file="include/header.jspf" %>
<p><a href="<luna:CreatePresentationURL/>"><spring:message code="presentations.create" text="Create a presentation"/></a></p>
<p><label><spring:message code="workspace.presentation" text="Presentation"/> <select id="presentation"></select></label>
   <button type="button" onclick="loadSlides()"><spring:message code="common.open" text="Open"/></button>
   <span id="wsStatus"></span></p>
<h2><spring:message code="workspace.slides" text="Slides"/></h2>
<ol id="slides"></ol>
<p><input type="text" id="newSlide" size="40"> <button type="button" onclick="call('createSlide', {description: v('newSlide'), index: slides.length - 1}, render)"><spring:message code="workspace.addSlide" text="Add slide"/></button></p>
<h2><spring:message code="groups.mine" text="My groups"/></h2>
<p><select id="group"><c:forEach items="${groups}" var="g"><option value="${g.id}"><c:out value="${g.displayName}"/></option></c:forEach></select>
   <button type="button" onclick="loadImages()"><spring:message code="workspace.showImages" text="Show images"/></button></p>
<div id="images"></div>
<script>
var ws = '<c:url value="/servlet/workspace/"/>', slides = [];
function v(id) { return document.getElementById(id).value; }
function call(action, params, done) {
  var q = [];
  for (var k in params) { q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k])); }
  var x = new XMLHttpRequest();
  x.open('POST', ws + action);
  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  x.onload = function () { var r = null; try { r = JSON.parse(x.responseText); } catch (e) {}
    if (r && r.message && !(r instanceof Array)) { document.getElementById('wsStatus').textContent = r.message; }
    if (done) { done(r); } };
  x.send(q.join('&'));
}
function el(tag, text) { var e = document.createElement(tag); if (text) { e.textContent = text; } return e; }
function render(r) {
  if (r instanceof Array) { slides = r.sort(function (a, b) { return a.displayOrder - b.displayOrder; }); }
  var ol = document.getElementById('slides'); ol.innerHTML = '';
  slides.forEach(function (s) {
    var li = el('li'), d = el('input'); d.value = s.description || ''; d.size = 40; li.appendChild(d);
    var save = el('button', 'Save'); save.type = 'button'; save.onclick = function () { call('editSlide', {id: s.id, description: d.value}, render); };
    var del = el('button', 'Delete'); del.type = 'button'; del.onclick = function () { call('deleteSlide', {sid: s.id}, render); };
    li.appendChild(save); li.appendChild(del);
    (s.slideImages || []).forEach(function (si) { var m = si.media || {}, img = el('img'); img.src = m.urlSize1 || m.urlSize0 || ''; img.height = 60; li.appendChild(img); });
    li.setAttribute('data-id', s.id);
    ol.appendChild(li);
  });
}
function loadSlides() { call('fetchSlides', {pid: v('presentation')}, render); }
function loadImages() {
  call('fetchGroupImages', {mgid: v('group')}, function (r) {
    var box = document.getElementById('images'); box.innerHTML = '';
    (r instanceof Array ? r : []).forEach(function (m) {
      var id = m.identity || m.id, img = el('img'); img.src = m.urlSize1 || m.urlSize0 || (m.attributes || {}).urlSize1 || ''; img.height = 80; img.title = m.displayName || id;
      img.onclick = function () {
        var n = prompt('Slide number', '1'), s = slides[parseInt(n, 10) - 1];
        if (!s) { return; }
        call('updateSlideImage', {'sip0.slideId': s.id, 'sip0.mediaId': id, 'sip0.left': 0, 'sip0.top': 0, 'sip0.width': 1, 'sip0.height': 1},
          function () { call('saveSlide', {sid: s.id}, loadSlides); });
      };
      box.appendChild(img);
    });
  });
}
call('fetchPresentations', {}, function (r) {
  var sel = document.getElementById('presentation'), pid = '<spring:escapeBody javaScriptEscape="true">${param.pid}</spring:escapeBody>';
  (r instanceof Array ? r : []).forEach(function (p) { var o = el('option', p.displayName); o.value = p.id; if (String(p.id) === pid) { o.selected = true; } sel.appendChild(o); });
  if (sel.options.length) { loadSlides(); }
});
</script>
<%@ include file="include/footer.jspf" %>
