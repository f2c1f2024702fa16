<%@ include file="include/taglibs.jspf" %>
<%-- ApiController.getCollectionRecords builds a model under this name, but answers with the search result itself --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Records</title></head>
<body><p>Records of <c:out value="${lunaCollectionId}"/>.</p></body></html>
