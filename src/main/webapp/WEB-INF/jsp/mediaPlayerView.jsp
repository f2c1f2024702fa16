<%-- MediaPlayerController (image and book views) and WorkspaceController.handleMediaPlayer: one media item (media)
     played by type: an image, a video or a sound, from its largest url. --%>
<%@ include file="include/taglibs.jspf" %>
<%@ include file="include/mediaTitle.jspf" %>
<c:set var="pageTitle" value="${empty mediaTitle ? 'Media' : mediaTitle}"/>
<%@ include file="include/header.jspf" %>
<c:if test="${not empty media}">
<c:set var="src" value="${not empty media.largestUrlAvailable ? media.largestUrlAvailable : media.urlSize0}"/>
<c:choose>
  <c:when test="${media.video}"><video src="<c:out value='${src}'/>" controls style="max-width:100%"></video></c:when>
  <c:when test="${media.audio}"><audio src="<c:out value='${src}'/>" controls></audio></c:when>
  <c:otherwise><img src="<c:out value='${src}'/>" alt="" style="max-width:100%"></c:otherwise>
</c:choose>
<ul><c:forEach items="${media.fullImageUrls}" var="u" varStatus="st"><li><a href="<c:out value='${u}'/>"><spring:message code="mediaPlayer.size" text="Size"/> <c:out value="${st.index}"/></a></li></c:forEach></ul>
<c:if test="${openInLibrary eq 'true'}"><p><a href="<spring:message code='link.full.luna.library.url'/>" target="_top"><spring:message code="mediaPlayer.openInLibrary" text="Open in the library"/></a></p></c:if>
</c:if>
<%@ include file="include/footer.jspf" %>
