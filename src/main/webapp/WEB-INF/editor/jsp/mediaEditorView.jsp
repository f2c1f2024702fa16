<%@ include file="include/header.jspf" %>
<%-- MediaController.getMediaEdit: /media/getMediaEdit (activeIds, batchId, target, showCommitted): mediaList of maps
     (id, mediaId, fileName, urlSize0/1, mediaType, status, isDraft, isOwner, batchId, batchName, mediaFields as JSON),
     ext, lunaCollectionId, starLabelId, imiMediaList, mediaFieldList. Saving posts "value" (JSON: mediaId, fields
     [{field_name_value_pair:[name, value, ...]}], actionReq saveDraft|commit|rollback) to /media/saveMediaDetails;
     "status" with "mediaId" enables or disables. --%>
<%@ include file="include/jsonPost.jspf" %>
<h1>Edit media</h1>
<c:if test="${empty mediaList}"><p>None of the chosen media may be edited.</p></c:if>
<c:forEach var="m" items="${mediaList}">
  <h2><c:out value="${m.fileName}"/> (<c:out value="${m.id}"/>)</h2>
  <c:if test="${not empty m.urlSize1}"><p><img src="<c:out value='${m.urlSize1}'/>" alt="" height="160"></p></c:if>
  <p>Batch <c:out value="${m.batchName}"/>; ${m.isDraft == 'true' ? 'draft' : 'committed'}; status <c:out value="${m.status}"/>
    <c:if test="${m.isOwner == 'true'}">; yours</c:if></p>
  <form method="post" action="${e}/${lunaCollectionId}/media/saveMediaDetails">
    <p><textarea name="value" rows="12" cols="100"><c:out value="${m.mediaFields}"/></textarea></p>
    <p>
      <button type="submit" onclick="return edPost(this.form, 'saveDraft')">Save draft</button>
      <button type="submit" onclick="return edPost(this.form, 'commit')">Commit</button>
      <button type="submit" onclick="return edPost(this.form, 'rollback')">Revert</button>
    </p>
  </form>
  <form method="post" action="${e}/${lunaCollectionId}/media/saveMediaDetails">
    <input type="hidden" name="mediaId" value="<c:out value='${m.mediaId}'/>">
    <button type="submit" name="status" value="1">Enable</button> <button type="submit" name="status" value="0">Disable</button>
  </form>
</c:forEach>
<c:if test="${not empty imiMediaList}">
  <h2>Other media</h2>
  <ul><c:forEach var="im" items="${imiMediaList}"><li><c:out value="${im.fileName}"/> (<c:out value="${im.id}"/>)</li></c:forEach></ul>
</c:if>
<%@ include file="include/footer.jspf" %>
