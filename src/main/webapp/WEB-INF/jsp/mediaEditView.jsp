<%-- MediaUploadController.handleShowMyMediaUpdate: the title, description and copyright of the selected media of the
     user (media), saved by /myMediaUpdate (mediaCount, mediaId<n>, title<n>, description<n>, copyright<n>). The
     controller wrote line breaks as the two characters \n; they are turned back here. --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="myMedia.edit" text="Edit my media"/></c:set>
<%@ include file="include/header.jspf" %>
<c:set var="nl" value="
"/><c:set var="bsn">\n</c:set>
<form action="<c:url value='/servlet/myMediaUpdate'/>" method="post">
  <input type="hidden" name="mediaCount" value="${fn:length(media)}">
  <c:forEach items="${media}" var="m" varStatus="st">
  <fieldset>
    <c:set var="r" value="${m}"/><%@ include file="include/mediaThumb.jspf" %>
    <c:if test="${not empty thumbUrl}"><img src="<c:out value='${thumbUrl}'/>" alt="" height="96"></c:if>
    <input type="hidden" name="mediaId${st.index}" value="${m.mediaId}">
    <p><label><spring:message code="myMedia.title" text="Title"/><br><input type="text" name="title${st.index}" size="50" value="<c:out value='${fn:replace(m.displayTitle, bsn, nl)}'/>"></label></p>
    <p><label><spring:message code="myMedia.description" text="Description"/><br><textarea name="description${st.index}" rows="3" cols="50"><c:out value='${fn:replace(m.description, bsn, nl)}'/></textarea></label></p>
    <p><label><spring:message code="myMedia.copyright" text="Copyright"/><br><input type="text" name="copyright${st.index}" size="50" value="<c:out value='${fn:replace(m.copyright, bsn, nl)}'/>"></label></p>
  </fieldset>
  </c:forEach>
  <p><input type="submit" value="<spring:message code='common.save' text='Save'/>"></p>
</form>
<%@ include file="include/footer.jspf" %>
