<%@ include file="include/header.jspf" %>
<%-- MediaController.getMediaEdit (records of the chosen media), RecordController.editAuthority (an authority, its entity
     in "part"): id, lunaCollectionId, type, ename, part, version, title, record
     (the inputEx form description), status, versions (HTML list), linkedMediaList, mediaList, mediaFieldList, pagedResults,
     starLabelId. Saving posts "value" (JSON: {ename: {fields}, record_status, mediaList, actionReq saveDraft|commit|rollback})
     to /record/save/[{part}/]{id}; "actionReq=status" with "status" sets a record's status. --%>
<%@ include file="include/jsonPost.jspf" %>
<h1>Record <c:out value="${title}"/> (<c:out value="${id}"/>)</h1>
<p><c:out value="${type}"/> <c:out value="${ename}"/><c:if test="${not empty version}">, version ${version}</c:if>; status <c:out value="${status}"/></p>
<%@ include file="include/paging.jspf" %>
<c:set var="rid" value="${part}${empty part ? '' : '/'}${id}"/>
<form method="post" action="${e}/${lunaCollectionId}/record/save/${rid}">
  <p><textarea id="recordValue" name="value" rows="20" cols="100"></textarea></p>
  <p>
    <button type="submit" onclick="return edPost(this.form, 'saveDraft')">Save draft</button>
    <button type="submit" onclick="return edPost(this.form, 'commit')">Commit</button>
    <button type="submit" onclick="return edPost(this.form, 'rollback')">Revert</button>
  </p>
</form>
<c:if test="${empty part}"><form method="post" action="${e}/${lunaCollectionId}/record/save/${id}">
  <input type="hidden" name="actionReq" value="status">
  <button type="submit" name="status" value="1">Enable</button> <button type="submit" name="status" value="0">Disable</button>
</form></c:if>
<details><summary>Form description</summary><pre id="recordForm"><c:out value="${record}"/></pre></details>
<script>
// the empty value from the form description, then the record's current data (record/get/[{part}/]{id}.json) under its entity
var t = document.getElementById('recordValue'), v = {}, ename = '${fn:escapeXml(empty part ? ename : part)}';
try { v = edSkeleton(JSON.parse(document.getElementById('recordForm').textContent)); } catch (x) { v[ename] = {}; }
v.record_status = '${fn:escapeXml(status)}'; t.value = JSON.stringify(v, null, 1);
fetch('${e}/${lunaCollectionId}/record/get/${rid}.json', {credentials: 'same-origin'}).then(function (r) { return r.json(); })
  .then(function (d) { if (d.record && d.record[0]) { v[ename] = d.record[0]; t.value = JSON.stringify(v, null, 1); } }, function () {});
</script>
<c:if test="${not empty linkedMediaList}">
  <h2>Linked media</h2>
  <ul><c:forEach var="lm" items="${linkedMediaList}"><li><c:out value="${lm.fileName}"/> (<c:out value="${lm.id}"/>)</li></c:forEach></ul>
</c:if>
<c:if test="${not empty mediaList}">
  <h2>Media to link</h2>
  <form method="post" action="${e}/${lunaCollectionId}/record/save/${id}">
    <ul><c:forEach var="mm" items="${mediaList}"><li><label><input type="checkbox" name="mediaId" value="${mm.mediaId}"> <c:out value="${mm.fileName}"/></label></li></c:forEach></ul>
    <button type="submit" name="actionReq" value="addMedia">Link</button> <button type="submit" name="actionReq" value="remMedia">Unlink</button>
  </form>
</c:if>
<c:if test="${not empty versions}"><h2>Versions</h2>${versions}</c:if>
<%@ include file="include/footer.jspf" %>
