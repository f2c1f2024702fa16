<%@ include file="include/header.jspf" %>
<%-- MediaController.groupEdit: /media/groupEdit (activeIds): lunaCollectionId, mediaFields (JSON), total, activeIds,
     myMedia, sharedMedia, unEditableMedia, totalDraft. Saving posts "value" (JSON: activeIds "[id,id]", actionReq,
     record_status, fields [{name: [field, value, changed, oldName]}], deletedFields, accessCombine) to /media/groupSave. --%>
<%@ include file="include/jsonPost.jspf" %>
<h1>Edit ${total} media as a group</h1>
<p>Yours: <c:out value="${myMedia}"/>. Shared with you: <c:out value="${sharedMedia}"/>. Not editable: <c:out value="${unEditableMedia}"/>.
<c:if test="${not empty totalDraft}"> ${totalDraft} have drafts.</c:if></p>
<p>Fields of the chosen media: <code><c:out value="${mediaFields}"/></code></p>
<form method="post" action="${e}${cp}/media/groupSave">
  <p><textarea name="value" rows="10" cols="100">{"activeIds": "[<c:forEach var="id" items="${activeIds}" varStatus="s"><c:out value="${id}"/>${s.last ? '' : ','}</c:forEach>]",
 "record_status": "",
 "fields": [],
 "deletedFields": [],
 "accessCombine": [false, false]}</textarea></p>
  <p>
    <button type="submit" onclick="return edPost(this.form, 'saveDraft')">Save drafts</button>
    <button type="submit" onclick="return edPost(this.form, 'commit')">Commit</button>
  </p>
</form>
<%@ include file="include/footer.jspf" %>
