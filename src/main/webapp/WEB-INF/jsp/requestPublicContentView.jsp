<%@ page trimDirectiveWhitespaces="true" import="java.io.*" %><%--
  ContentDistributionController.handleSharePublicContent: sends the public-content zip whose path the controller put
  in "folder" (404 when there is none), and removes it afterwards when DELETE_SOURCE_AFTER_SENDING is true.
--%><%
	Object folder = request.getAttribute("folder");
	File zip = folder == null ? null : new File(folder.toString());
	if (zip == null || !zip.isFile()) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	response.setContentType("application/zip");
	response.setHeader("Content-Disposition", "attachment; filename=\"" + zip.getName().replaceAll("[^\\w.-]", "_") + "\"");
	response.setContentLength((int) zip.length());
	out.clear();
	OutputStream os = response.getOutputStream();
	InputStream in = new FileInputStream(zip);
	try {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			os.write(buf, 0, n);
		}
		os.flush();
	} finally {
		in.close();
	}
	if (Boolean.TRUE.equals(request.getAttribute("DELETE_SOURCE_AFTER_SENDING"))) {
		zip.delete();
	}
	out = pageContext.pushBody();
%>
