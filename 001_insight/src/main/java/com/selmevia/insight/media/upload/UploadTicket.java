package com.selmevia.insight.media.upload;

import java.util.List;

/**
 * Ticket that authorizes a user to upload media for a list of media ids.
 * The ticket expires once its duration has passed.
*/
public class UploadTicket
{
	private String ticketId;
	private long ticketExpirationTime;
	private List<String> mediaIds;
	private int userId;

	public UploadTicket(String ticketId, int userId, long duration, List<String> mediaIds)
	{
		this.ticketId = ticketId;
		// Expiry is fixed when the ticket is built: the duration in milliseconds is added to the
		// current time, so 60000 keeps the ticket valid for one minute.
		this.ticketExpirationTime = System.currentTimeMillis() + duration;
		this.mediaIds = mediaIds;
		this.userId = userId;
	}

	public String getTicketId()
	{
		return this.ticketId;
	}

	public long getTicketExpirationTime()
	{
		return this.ticketExpirationTime;
	}

	public List<String> getMediaIds()
	{
		return this.mediaIds;
	}

	public boolean isTicketValid()
	{
		// The comparison is inclusive, so the ticket still counts as valid at the exact expiration
		// millisecond.
		return ticketExpirationTime >= System.currentTimeMillis();
	}

	public void setMediaIds(List<String> mediaIds)
	{
		this.mediaIds = mediaIds;
	}

	public int getUserId()
	{
		return userId;
	}
}
