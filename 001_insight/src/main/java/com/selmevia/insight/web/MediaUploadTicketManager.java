/*
 * Keeps upload tickets in one static Hashtable keyed by ticket id, where adding a ticket replaces
 * any ticket with the same id. Expired tickets are cleared out only when the table grows to 199
 * entries.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.media.upload.UploadTicket;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages upload tickets to authorize media modification.
 */
public class MediaUploadTicketManager
{
	private static Hashtable<String, UploadTicket> uploadTicketCache = new Hashtable<String, UploadTicket>(200);

	public static void addUploadTicket(String ticketId, int userId, long mediaUploadDuration, List<String> mediaIds)
	{
		UploadTicket uploadTicket = new UploadTicket(ticketId, userId, mediaUploadDuration, mediaIds);
		uploadTicketCache.put(ticketId, uploadTicket);

		// The sweep runs only after an insert brings the size to 199 or more, so until then
		// expired tickets stay stored.
		if (uploadTicketCache.size() >= 199) removeExpiredTickets();
	}

	private static void removeExpiredTickets()
	{
		// Hashtable methods lock on the table itself, so holding that lock keeps other calls from
		// changing it during iteration.
		synchronized (uploadTicketCache)
		{
			Iterator itr = uploadTicketCache.entrySet().iterator();

			while(itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				if(!((UploadTicket)(entry.getValue())).isTicketValid())
				{
					System.out.println("Removing expired ticket: " + entry.getKey());
					// Removing through the iterator avoids ConcurrentModificationException.
					itr.remove();
				}
			}
		}
	}


	public static void addMediaToTicket(String ticketId, List<String> mediaIds)
	{
		UploadTicket ticket = uploadTicketCache.get(ticketId);
		// An unknown ticketId gives null here and throws NullPointerException. The list replaces
		// the ticket's ids instead of adding to them.
		ticket.setMediaIds(mediaIds);
	}

	public static UploadTicket getUploadTicket(String ticketId)
	{
		return uploadTicketCache.get(ticketId);
	}
}
