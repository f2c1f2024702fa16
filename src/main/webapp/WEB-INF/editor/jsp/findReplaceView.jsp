<%@ include file="include/header.jspf" %>
<%-- FindAndReplaceController.onSubmit, POST /replace/{lcid}/.. when the job could not be started (FIELDS, collectionsInContext,
     lunaCollectionId and the query-string entries); POST /replace/find and /replace/all (findField, findValue, repValue,
     findReplaceOption 1|2|3, q, activeIds) --%>
<h1>Find and replace</h1>
<p>The find and replace job could not be started.</p>
<form method="post" action="${e}/${lunaCollectionId}/replace/all">
  <p><label>Field <select name="findField"><c:forEach var="f" items="${FIELDS}"><option value="<c:out value='${f.key}'/>"><c:out value="${f.value}"/></option></c:forEach></select></label></p>
  <p><label>Find <input type="text" name="findValue" value="<c:out value='${fv}'/>"></label>
     <label>Replace with <input type="text" name="repValue" value="<c:out value='${rv}'/>"></label></p>
  <p><label>In the records found by <input type="text" name="q" value="<c:out value='${empty q ? "*:*" : q}'/>"></label>
     <input type="hidden" name="findReplaceOption" value="2"></p>
  <p><input type="submit" formaction="${e}/${lunaCollectionId}/replace/find" value="Find"> <input type="submit" value="Replace all"></p>
</form>
<p><a href="${e}/${lunaCollectionId}/replace/status">Earlier find and replace jobs</a></p>
<c:if test="${not empty collectionsInContext}"><p>Collections: <c:forEach var="col" items="${collectionsInContext}"><c:out value="${col.collectionName}"/> </c:forEach></p></c:if>
<%@ include file="include/footer.jspf" %>
