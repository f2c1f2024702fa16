/*
 * Composes the library's two plain-text mails, one for a new password and one for a new
 * registration, and sends them over SMTP. Each public method builds a subject and body, then hands
 * them to the private send method. That method checks the recipient, builds a new mail session
 * from the current host and port on each call, and turns any MessagingException into an
 * EmailFailureException.
 */
package com.selmevia.insight.core.dao.mail;

import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends the library's mails (new password, registration) as plain text through an SMTP server.
 */
public class JavaMailSendEmailDao implements SendEmailDao {

	private static final Logger log = Logger.getLogger(JavaMailSendEmailDao.class);

	/**
	 * Defaults apply until the setters are called: localhost, port 25.
	 */
	private String smtpHost = "localhost";
	private int smtpPort = 25;
	private String fromAddress = "library@localhost";

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	/** The sender address of the mails. */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	@Override
	public void sendForgotPassword(String email, String firstName, String password) throws EmailFailureException {
		// Example: firstName "Ann" gives "Hello Ann,", while null or "" gives "Hello,".
		String greeting = (firstName == null || firstName.length() == 0) ? "Hello," : "Hello " + firstName + ",";
		send(email, "Your new library password",
				greeting + "\n\nA new password was set for your library account: " + password
				+ "\n\nPlease log in with it and change it.\n");
	}

	@Override
	public void sendNewRegistrationEmail(String email, String username) throws EmailFailureException {
		send(email, "Welcome to the library",
				"Hello,\n\nYour library account has been created. Your username is: " + username + "\n");
	}

	private void send(String to, String subject, String text) throws EmailFailureException {
		// A null or empty recipient fails before any session or SMTP connection is made.
		if (to == null || to.length() == 0) {
			throw new EmailFailureException("No e-mail address to send to.");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		// JavaMail reads its settings through Properties.getProperty, which ignores non-String
		// values, so the port is stored as text.
		props.put("mail.smtp.port", String.valueOf(smtpPort));
		// The session is built on each call, so changing the host or port takes effect on the next
		// send.
		Session session = Session.getInstance(props);
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromAddress));
			// With strict set to false, a comma-separated list of addresses gives several
			// recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			// Subject and text are encoded as UTF-8, so non-ASCII names and passwords survive.
			message.setSubject(subject, "UTF-8");
			message.setText(text, "UTF-8");
			message.setSentDate(new Date());
			Transport.send(message);
			log.debug("mail '" + subject + "' sent to " + to);
		} catch (MessagingException e) {
			// The cause is kept, so callers handle a single exception type without losing the SMTP
			// error.
			throw new EmailFailureException("Could not send the e-mail to " + to, e);
		}
	}
}
