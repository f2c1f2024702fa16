<%@ include file="include/taglibs.jspf" %>
<%-- /logout (a view controller in dispatcher-servlet.xml: no controller of the editor logs out): ends the Shiro session --%>
<% org.apache.shiro.SecurityUtils.getSubject().logout(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Logged out</title></head>
<body><p>You are logged out. <a href="${e}/login">Log in</a></p></body></html>
