<%@ include file="../include/header.jspf" %>
<%-- SchemaEditor: GET /template/{templateName}, /template/all, /template/collectiontemplate/{lcid} (templateName, templates,
     collections, isCollectionTemplate). The template is read from GET /template/json/{name} (a collection's from
     /collection/json/{lcid}) and saved by posting its entities as "value" there; POST /template/new/creation (templateName, sourceTemplateName,
     templateDescription); GET /template/delete?templateName= --%>
<h1>Templates</h1>
<p><c:forEach var="t" items="${templates}"><a href="${e}/template/${fn:escapeXml(t)}"><c:out value="${t}"/></a> </c:forEach></p>
<c:if test="${not empty templateName}">
  <h2><c:out value="${isCollectionTemplate == 'true' ? 'Template of collection ' : 'Template '}"/><c:out value="${templateName}"/></h2>
  <%-- a collection's own template is read from and saved to /collection/json/{lcid} (entities inside the schema) --%>
  <c:set var="jsonUrl" value="${e}/template/json/${fn:escapeXml(templateName)}"/>
  <c:if test="${isCollectionTemplate == 'true'}"><c:set var="jsonUrl" value="${e}/collection/json/${fn:escapeXml(templateName)}"/></c:if>
  <form method="post" action="${jsonUrl}" onsubmit="return edEntities(this)">
    <p><textarea id="templateJson" name="value" rows="24" cols="100"></textarea></p>
    <p><input type="submit" value="Save"></p>
  </form>
  <script>
  // the template is read as {"entity": ...} with "field" members, and saved as the array of its entities, each with
  // its fields as the array "fields" and its sub-entities as the array "entity"
  function edPlural(en) {
    if (en.field) { en.fields = [].concat(en.field); delete en.field; }
    if (en.entity) { en.entity = [].concat(en.entity).map(edPlural); }
    return en;
  }
  function edEntities(form) {
    var v = JSON.parse(form.elements['value'].value);
    if (v.entity) form.elements['value'].value = JSON.stringify([].concat(v.entity).map(edPlural));
    return true;
  }
  fetch('${jsonUrl}', {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(function (t) {
    document.getElementById('templateJson').value = JSON.stringify(t.entities ? t.entities : t, null, 1); });
  </script>
  <c:if test="${isCollectionTemplate != 'true'}">
    <form method="get" action="${e}/template/delete"><input type="hidden" name="templateName" value="<c:out value='${templateName}'/>"><input type="submit" value="Delete this template"></form>
  </c:if>
</c:if>
<h2>New template</h2>
<form method="post" action="${e}/template/new/creation">
  <p><label>Name <input type="text" name="templateName"></label></p>
  <p><label>Copy of <select name="sourceTemplateName"><option value="">(empty)</option>
    <c:forEach var="t" items="${templates}"><option><c:out value="${t}"/></option></c:forEach></select></label></p>
  <p><label>Description <input type="text" name="templateDescription" size="50"></label></p>
  <p><input type="submit" value="Create"></p>
</form>
<%@ include file="../include/footer.jspf" %>
