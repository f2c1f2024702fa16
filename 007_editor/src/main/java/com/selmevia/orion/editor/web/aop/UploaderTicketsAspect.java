/*
 * Before advice that authenticates uploader calls by ticket. It reads the ticket from the request
 * and validates it with the security service together with the client's address. It stores the
 * ticket's user in the session and then removes the ticket. Requests whose URL ends in
 * /getPrivateKey skip all of this. Join points whose first two arguments are not a request and a
 * response are left untouched.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * Uploader ticket aspect to process tickets from the request
 * and set the User entity in the session
 */
@Aspect
public class UploaderTicketsAspect implements Ordered {
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Advice precedence through Ordered, where lower values run earlier; defaults to 0.
	 */
	protected int order = 0;

	private UploaderSecurityService uploaderSecurityService = null;

	private UserService userService = null;

	@Before(value = "com.selmevia.orion.editor.web.aop.UploaderPointcutsAspect.inControlHandleLayer()")
	public void uploaderTicketsHandle(JoinPoint joinPoint) throws Exception {
		Object[] joinArgs = joinPoint.getArgs();

		// Acquire HttpServletRequest and HttpServletResponse 
		if( joinArgs == null || // pre-condition
				joinArgs.length < 2 ||
				!(joinArgs[0] instanceof HttpServletRequest) ||
				!(joinArgs[1] instanceof HttpServletResponse) ) {
			return;
		}
		HttpServletRequest   request  = (HttpServletRequest) joinArgs[0];
		HttpServletResponse response = (HttpServletResponse) joinArgs[1];

		// The empty default survives only for non-GET requests without a ticket parameter; a GET
		// without the header leaves null here.
		String ticket = "";
		
		// GET requests carry the ticket in a header named ticket, while other methods use the
		// first value of the ticket request parameter.
		if (request.getMethod().equalsIgnoreCase("get")) {
			ticket = request.getHeader("ticket");
		} else {
			Map<String, String[]> paramMap = request.getParameterMap();
			Object paramValue = paramMap.get("ticket");
			String[] ticketValues = (String[])paramValue;
			if (ticketValues != null && ticketValues.length > 0) {
				ticket = ticketValues[0];
			}
		}

		/* ---
		 * Bypass for LunaUploader (getPrivateKey)
		 */
		if( ! StringUtils.endsWith(request.getRequestURL().toString(), "/getPrivateKey") ) {
			// The remote address goes with the ticket in each of the three service calls, and the
			// second argument is always null.
			if (!this.uploaderSecurityService.isTicketValid(ticket, null, request.getRemoteAddr())) {
				response.setStatus(403);
				response.setHeader("LunaStatus", "Invalid Ticket!");
				PrintWriter out = response.getWriter();
				out.println("Invalid request.");
				response.flushBuffer(); // sent as it is: the exception below must not turn it into a 500
				// Throwing from before advice stops the advised controller method from running, so
				// an invalid ticket ends the request with the 403 already written.
				throw new Exception("Invalid Ticket!");

			}

			User user = null;
			// A failed user lookup is only logged: the controller still runs without an
			// authenticated user in the session.
			try {
				// get username associated with the ticket
				String username = this.uploaderSecurityService.getUsername(ticket, null, request.getRemoteAddr());
				user = this.userService.getUser(username);
				if (user != null) {
					SessionManager.setAuthenticatedEntity(request, user);
				}
			} catch (Exception e) {
				logger.error("Getting user detail failed ", e);
			}
			// Reached for every valid ticket, whether or not a user was found.
			this.uploaderSecurityService.removeTicket(ticket, null, request.getRemoteAddr());
		}
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Autowired
	public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
		this.uploaderSecurityService = uploaderSecurityService;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
}
