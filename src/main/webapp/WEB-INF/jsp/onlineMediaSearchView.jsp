<%-- OnlineMediaSearchController.handleOnlineMediaSearch: a search of online media (tag, username) and the form that
     saves an online image to the user's default group (/onlineMediaSearch/save: title, objectId, objectOwnerId,
     urlSize0..4, originatingUrl, copyright, desc). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="onlineMediaSearch.title" text="Online media"/></c:set>
<%@ include file="include/header.jspf" %>
<form action="<c:url value='/servlet/onlineMediaSearch'/>" method="get">
  <label><spring:message code="onlineMediaSearch.tag" text="Tag"/> <input type="text" name="tag" value="<c:out value='${tag}'/>"></label>
  <label><spring:message code="onlineMediaSearch.username" text="User"/> <input type="text" name="username" value="<c:out value='${username}'/>"></label>
  <input type="submit" value="<spring:message code='nav.quickSearch' text='Search'/>">
</form>
<h2><spring:message code="onlineMediaSearch.save" text="Add an online image to my default group"/></h2>
<form action="<c:url value='/servlet/onlineMediaSearch/save'/>" method="post">
  <p><label><spring:message code="myMedia.title" text="Title"/><br><input type="text" name="title" size="50" value="<c:out value='${tag}'/>"></label></p>
  <p><label><spring:message code="onlineMediaSearch.objectId" text="Id at the source"/><br><input type="text" name="objectId"></label></p>
  <p><label><spring:message code="onlineMediaSearch.objectOwnerId" text="Owner at the source"/><br><input type="text" name="objectOwnerId" value="<c:out value='${username}'/>"></label></p>
  <c:forEach begin="0" end="4" var="i">
  <p><label><spring:message code="onlineMediaSearch.urlSize" text="Image url, size"/> ${i}<br><input type="text" name="urlSize${i}" size="80"></label></p>
  </c:forEach>
  <p><label><spring:message code="onlineMediaSearch.originatingUrl" text="Page of the image"/><br><input type="text" name="originatingUrl" size="80"></label></p>
  <p><label><spring:message code="myMedia.copyright" text="Copyright"/><br><input type="text" name="copyright" size="50"></label></p>
  <p><label><spring:message code="myMedia.description" text="Description"/><br><textarea name="desc" rows="3" cols="50"></textarea></label></p>
  <p><input type="submit" value="<spring:message code='common.save' text='Save'/>"></p>
</form>
<c:if test="${not empty groups}"><p><spring:message code="onlineMediaSearch.groups" text="Your groups"/>:
<c:forEach items="${groups}" var="g" varStatus="st"><a href="<luna:GroupURL value='${g}'/>"><c:out value="${g.displayName}"/></a>${st.last ? '' : ', '}</c:forEach></p></c:if>
<%@ include file="include/footer.jspf" %>
