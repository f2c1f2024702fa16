<%@ include file="include/header.jspf" %>
<%-- RecordController.groupEdit: /record/groupEdit (activeIds): lunaCollectionId, record (inputEx form description of an
     empty record), total, activeIds, totalDraft, mediaList, starLabelId. Saving posts "value" (JSON: activeIds "[id,id]",
     mediaIds [], actionReq saveDraft|commit, record_status, {primary entity: {field: [value, changed]}}) to /record/groupSave. --%>
<%@ include file="include/jsonPost.jspf" %>
<h1>Edit ${total} records as a group</h1>
<c:if test="${not empty totalDraft}"><p>${totalDraft} of them have drafts.</p></c:if>
<c:if test="${not empty mediaList}">
  <p>Their media: <c:forEach var="m" items="${mediaList}"><c:out value="${m.fileName}"/> </c:forEach></p>
</c:if>
<form method="post" action="${e}${cp}/record/groupSave">
  <p><textarea id="groupValue" name="value" rows="14" cols="100"></textarea></p>
  <p>
    <button type="submit" onclick="return edPost(this.form, 'saveDraft')">Save drafts</button>
    <button type="submit" onclick="return edPost(this.form, 'commit')">Commit</button>
  </p>
</form>
<details><summary>Form description</summary><pre id="groupForm"><c:out value="${record}"/></pre></details>
<script>
var v = {}, name = 'record';
var g = {};
try { var d = JSON.parse(document.getElementById('groupForm').textContent); name = d.fields[0].name;
  d.fields[0].fields.forEach(function (f) { if (f.name && f.type != 'list') g[f.name] = ['', false]; }); } catch (x) {}
v.activeIds = '[<c:forEach var="id" items="${activeIds}" varStatus="s">${fn:escapeXml(id)}${s.last ? '' : ','}</c:forEach>]';
v.mediaIds = []; v.record_status = ''; v[name] = g;
document.getElementById('groupValue').value = JSON.stringify(v, null, 1);
</script>
<%@ include file="include/footer.jspf" %>
