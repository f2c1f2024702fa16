<%@ include file="../include/header.jspf" %>
<%-- CollectionEditor: GET /collection/{lcid} (collName, selectedTemplate, collections, templates, fieldList, dcFieldList,
     oaiMappings, titleField, who/what/where/whenFields, summary/thumb/sort/relatedItemFields, dateFields, defaultDateField,
     introductionText, headerGraphicUrl, theme, canonicalServerAddress, buyButton*, is*Displayed/Searchable, isCloudEnabled,
     cloudType, errorMsg, owner ...) and GET /collection/form (isCreateNew, templates, dcFieldList, collections, errorMsg).
     The form binds a Collection ("collection") and posts oaiFieldMappings (field]|#dcField), buyLinkParamName,
     buyLinkParamSrcField, buyButtonCustomText, collectionOwner to /collection/{lcid} or /collection/new/creation. --%>
<c:set var="cid" value="${lcid}"/>
<h1><c:out value="${isCreateNew ? 'New collection' : collName}"/></h1>
<c:if test="${not empty errorMsg}"><div>${errorMsg}</div></c:if>
<c:if test="${not empty collections}">
  <p>Collections: <c:forEach var="col" items="${collections}"><a href="${e}/collection/${col.collectionIdString}"><c:out value="${col.collectionName}"/></a> </c:forEach>
  | <a href="${e}/collection/form">new</a></p>
</c:if>
<c:if test="${not isCreateNew}"><p>Template: <c:out value="${selectedTemplate}"/><c:if test="${isSuperAdmin}">; owner <c:out value="${owner}"/></c:if>.
  <a href="${e}/template/collectiontemplate/${lcid}">Edit the collection's template</a></p></c:if>
<c:set var="saveAction" value="${e}/collection/${lcid}"/>
<c:if test="${isCreateNew}"><c:set var="saveAction" value="${e}/collection/new/creation"/></c:if>
<form method="post" action="${saveAction}">
<table>
  <tr><th>Name</th><td><input type="text" name="collectionName" size="50" value="<c:out value='${collName}'/>"></td></tr>
  <c:if test="${isCreateNew}">
  <tr><th>Template</th><td><select name="templateName"><c:forEach var="t" items="${templates}"><option><c:out value="${t}"/></option></c:forEach></select></td></tr>
  </c:if>
  <tr><th>Introduction</th><td><textarea name="shortDescription" rows="3" cols="60"><c:out value="${introductionText}"/></textarea></td></tr>
  <tr><th>Header graphic URL</th><td><input type="text" name="headerGraphicUrl" size="50" value="<c:out value='${headerGraphicUrl}'/>"></td></tr>
  <tr><th>Theme</th><td><input type="text" name="theme" value="<c:out value='${theme}'/>"></td></tr>
  <tr><th>Server address</th><td><input type="text" name="canonicalServerAddress" size="50" value="<c:out value='${canonicalServerAddress}'/>"></td></tr>
  <tr><th>Title field</th><td><c:choose><c:when test="${not empty fieldList}"><select name="titleField">
      <c:forEach var="f" items="${fieldList}"><option value="<c:out value='${f.key}'/>" ${f.key == titleField ? 'selected' : ''}><c:out value="${f.value}"/></option></c:forEach></select></c:when>
    <c:otherwise><input type="text" name="titleField" value="<c:out value='${titleField}'/>"></c:otherwise></c:choose></td></tr>
  <tr><th>Who</th><td><c:set var="sel" value="whoFields"/><c:set var="chosen" value="${whoFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>What</th><td><c:set var="sel" value="whatFields"/><c:set var="chosen" value="${whatFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Where</th><td><c:set var="sel" value="whereFields"/><c:set var="chosen" value="${whereFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>When</th><td><c:set var="sel" value="whenFields"/><c:set var="chosen" value="${whenFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Summary</th><td><c:set var="sel" value="summaryFields"/><c:set var="chosen" value="${summaryFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Thumbnail</th><td><c:set var="sel" value="thumbFields"/><c:set var="chosen" value="${thumbFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Sort</th><td><c:set var="sel" value="sortFields"/><c:set var="chosen" value="${sortFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Related items</th><td><c:set var="sel" value="relatedItemFields"/><c:set var="chosen" value="${relatedItemFields}"/><%@ include file="fieldSelect.jspf" %></td></tr>
  <tr><th>Dates</th><td><c:forEach var="d" items="${dateFields}"><label><input type="checkbox" name="dateFields" value="<c:out value='${d.key}'/>"> <c:out value="${d.value}"/></label> </c:forEach>
    default <input type="text" name="defaultDateField" value="<c:out value='${defaultDateField}'/>"></td></tr>
  <tr><th>OAI mappings</th><td>
    <c:forEach var="o" items="${oaiMappings}"><c:forEach var="dc" items="${o.value}"><input type="text" name="oaiFieldMappings" value="<c:out value='${o.key}]|#${dc}'/>"><br></c:forEach></c:forEach>
    <input type="text" name="oaiFieldMappings" value=""> (field]|#<c:forEach var="dc" items="${dcFieldList}" varStatus="s"><c:out value="${dc.key}"/>${s.last ? '' : '/'}</c:forEach>)</td></tr>
  <tr><th>Buy button</th><td>URL <input type="text" name="buyButtonBaseUrl" size="40" value="<c:out value='${buyButtonBaseUrl}'/>">
    text <input type="text" name="buyButtonCustomText" value="<c:out value='${buyButtonCustomText}'/>"><br>
    <c:forEach var="b" items="${buyButtonParams}">parameter <input type="text" name="buyLinkParamName" value="<c:out value='${b.key}'/>"> from field <input type="text" name="buyLinkParamSrcField" value="<c:out value='${b.value}'/>"><br></c:forEach>
    parameter <input type="text" name="buyLinkParamName" value=""> from field <input type="text" name="buyLinkParamSrcField" value=""></td></tr>
  <tr><th>Media fields</th><td>
    <label><input type="checkbox" name="isUserDefinedFieldsDisplayed" value="true" ${isUserDefinedFieldsDisplayed ? 'checked' : ''}> user fields shown</label>
    <label><input type="checkbox" name="isUserDefinedFieldsSearchable" value="true" ${isUserDefinedFieldsSearchable ? 'checked' : ''}> searchable</label><br>
    <label><input type="checkbox" name="isExifDisplayed" value="true" ${isExifDisplayed ? 'checked' : ''}> EXIF shown</label>
    <label><input type="checkbox" name="isExifSearchable" value="true" ${isExifSearchable ? 'checked' : ''}> searchable</label><br>
    <label><input type="checkbox" name="isIptcDisplayed" value="true" ${isIptcDisplayed ? 'checked' : ''}> IPTC shown</label>
    <label><input type="checkbox" name="isIptcSearchable" value="true" ${isIptcSearchable ? 'checked' : ''}> searchable</label><br>
    <label><input type="checkbox" name="isXmpDisplayed" value="true" ${isXmpDisplayed ? 'checked' : ''}> XMP shown</label>
    <label><input type="checkbox" name="isXmpSearchable" value="true" ${isXmpSearchable ? 'checked' : ''}> searchable</label></td></tr>
  <tr><th>Options</th><td>
    <label><input type="checkbox" name="isUploadSource" value="true" ${isUploadSource ? 'checked' : ''}> keep uploaded sources</label>
    <label><input type="checkbox" name="isShared" value="true" ${isShared ? 'checked' : ''}> shared</label>
    <label><input type="checkbox" name="imageAnalysisEnabled" value="true" ${imageAnalysisEnabled ? 'checked' : ''}> image analysis</label>
    <label><input type="checkbox" name="labelFacetEnabled" value="true" ${isLabelFacetEnabled ? 'checked' : ''}> facet <c:out value="${labelFieldName}"/></label>
    <label><input type="checkbox" name="landmarkFacetEnabled" value="true" ${isLandmarkFacetEnabled ? 'checked' : ''}> facet <c:out value="${landmarkFieldName}"/></label></td></tr>
  <tr><th>Cloud storage</th><td>
    <label><input type="checkbox" name="isCloudEnabled" value="true" ${isCloudEnabled ? 'checked' : ''}> on</label>
    type <input type="text" name="cloudType" value="<c:out value='${cloudType}'/>">
    <label><input type="checkbox" name="isSupplSrcInCloud" value="true" ${isSupplSrcInCloud ? 'checked' : ''}> sources in the cloud</label>
    <label><input type="checkbox" name="isRemoveSupplSrcFromLocal" value="true" ${isRemoveSupplSrcFromLocal ? 'checked' : ''}> remove local copies</label></td></tr>
  <c:if test="${isSuperAdmin}"><tr><th>Owner</th><td><input type="text" name="collectionOwner" value="<c:out value='${owner}'/>"></td></tr></c:if>
</table>
<p><input type="submit" value="${isCreateNew ? 'Create' : 'Save'}"></p>
</form>
<c:if test="${not isCreateNew}">
<form method="post" action="${e}/collection/index"><input type="hidden" name="lcid" value="<c:out value='${lcid}'/>"><input type="submit" value="Rebuild the index"></form>
<form method="post" action="${e}/collection/library/index"><input type="hidden" name="lcid" value="<c:out value='${lcid}'/>"><input type="submit" value="Rebuild the library index"></form>
<c:if test="${isBookTextRebuildEnabled}"><form method="post" action="${e}/collection/book/text"><input type="hidden" name="lcid" value="<c:out value='${lcid}'/>"><input type="submit" value="Rebuild book text"></form></c:if>
</c:if>
<%@ include file="../include/footer.jspf" %>
