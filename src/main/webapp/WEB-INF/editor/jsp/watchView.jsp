<%@ include file="include/header.jspf" %>
<%-- WatchJobController.watch: GET /watch/{jobType}/{jobId} (jobType, jobId, log, started, completed) --%>
<h1><c:out value="${jobType}"/> job <c:out value="${jobId}"/></h1>
<c:choose>
<c:when test="${completed}"><p>The job has completed.</p></c:when>
<c:when test="${started}"><p>The job is running. <a href="">Refresh</a></p></c:when>
<c:otherwise><p>The job has not written a log yet. <a href="">Refresh</a></p></c:otherwise>
</c:choose>
<pre><c:out value="${log}"/></pre>
<%@ include file="include/footer.jspf" %>
