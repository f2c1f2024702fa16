<%-- OAuthController.handleAuthorize: the login for an OAuth authorization was refused --%>
<jsp:include page="oauth/authorize.jsp"/>
