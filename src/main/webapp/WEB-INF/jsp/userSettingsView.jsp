<%-- UserSettingsController.handleUserSettings: the logged-in user's settings (User properties checked by
     UserSettingsValidator): names, password (empty keeps it), page and thumbnail size, default group (userGroups),
     default collections and the helpful tips to show (tipsMessages). --%>
<%@ include file="include/taglibs.jspf" %>
<c:set var="pageTitle"><spring:message code="userSettings.title" text="Settings"/></c:set>
<%@ include file="include/header.jspf" %>
<c:set var="u" value="${formBackingObject}"/>
<c:if test="${not empty u}">
<form action="<c:url value='/servlet/settings'/>" method="post">
  <input type="hidden" name="formSubmit" value="true">
  <input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>">
  <p><spring:message code="register.username" text="User name"/>: <c:out value="${u.username}"/></p>
  <p><label><spring:message code="userSettings.label.firstName" text="First name"/><br><input type="text" name="firstName" maxlength="25" value="<c:out value='${u.firstName}'/>"></label></p>
  <p><label><spring:message code="userSettings.label.lastName" text="Last name"/><br><input type="text" name="lastName" maxlength="25" value="<c:out value='${u.lastName}'/>"></label></p>
  <c:if test="${u['class'].simpleName ne 'DomainUser'}">
  <p><label><spring:message code="userSettings.label.password" text="New password (empty keeps the current one)"/><br><input type="password" name="password" maxlength="20"></label></p>
  <p><label><spring:message code="register.passwordConfirm" text="Password again"/><br><input type="password" name="passwordConfirm" maxlength="20"></label></p>
  </c:if>
  <p><label><spring:message code="register.defaultPageSize" text="Media per page"/>
    <select name="defaultPageSize"><c:forEach items="10,25,50,100" var="n"><option ${u.defaultPageSize eq n ? 'selected' : ''}>${n}</option></c:forEach></select></label></p>
  <p><label><spring:message code="register.defaultThumbnailSize" text="Thumbnail size"/>
    <select name="defaultThumbnailSize"><c:forEach begin="0" end="4" var="n"><option ${u.defaultThumbnailSize eq n ? 'selected' : ''}>${n}</option></c:forEach></select></label></p>
  <p><label><spring:message code="userSettings.label.defaultGroup" text="Default group"/>
    <select name="defaultGroupId"><option value="-1">-</option>
    <c:forEach items="${userGroups}" var="g"><option value="${g.id}" ${g.id eq u.defaultGroupId ? 'selected' : ''}><c:out value="${g.displayName}"/></option></c:forEach></select></label></p>
  <c:if test="${not empty u.mediaCollections}">
  <p><spring:message code="userSettings.label.defaultCollections" text="Collections to search by default"/><br>
  <c:forEach items="${u.mediaCollections}" var="mc">
    <c:set var="isDefault" value="${false}"/>
    <c:forEach items="${u.defaultCollectionIds}" var="dcid"><c:if test="${dcid eq mc.id}"><c:set var="isDefault" value="${true}"/></c:if></c:forEach>
    <label><input type="checkbox" name="defaultCollectionIds" value="<c:out value='${mc.id}'/>" ${isDefault ? 'checked' : ''}> <c:out value="${mc.collectionName}"/></label><br>
  </c:forEach></p>
  </c:if>
  <c:if test="${not empty tipsMessages}">
  <p><spring:message code="userSettings.label.helpfulTips" text="Show these helpful tips"/><br>
  <c:forEach items="${tipsMessages}" var="tip" varStatus="st">
    <label><input type="checkbox" name="displayHelpfulTips" value="<c:out value='${tip}'/>" ${fn:substring(u.displayHelpfulTips, st.index, st.index + 1) eq '1' ? 'checked' : ''}> <spring:message code="${tip}"/></label><br>
  </c:forEach></p>
  </c:if>
  <p><input type="submit" value="<spring:message code='common.save' text='Save'/>"></p>
</form>
</c:if>
<%@ include file="include/footer.jspf" %>
