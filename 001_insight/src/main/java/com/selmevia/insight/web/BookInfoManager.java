package com.selmevia.insight.web;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.talrabex.insight.server.util.BookManager;
import com.selmevia.insight.core.domain.cache.LRUCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookInfoManager
{
	private static LRUCache bookCache = new LRUCache(40);

	/**
	 * Returns book properties cached per URL in a 40-entry LRU cache. The map returned is the
	 * cached instance, and null is returned when nothing could be built.
	 */
	public static Map<String, Object> getBookDetails(String bookUrl, String bookTempFolder) throws Exception
	{
		Map<String, Object> bookDetails = null;

		// Everything after the last '#' is dropped, so URLs that differ only in their fragment
		// share one cache entry.
		if (bookUrl.indexOf("#") > -1)
		{
			// #a=g&g:859000=2&g:nup:859000=2
			bookUrl = bookUrl.substring(0, bookUrl.lastIndexOf("#"));
		}

		if (!bookCache.contains(bookUrl))
		{
			synchronized ("bookUrl")
			{
				if (BookManager.isArchiveMedia(bookUrl))
				{
					// bookUrl could still be in cache, so check again inside the synchronized block
					if (bookUrl.indexOf("?") > -1)
					{
						// Archive books are cached under the URL without its query string, so all
						// pages of one book map to a single entry.
						bookUrl = bookUrl.substring(0, bookUrl.indexOf("?"));
					}

					// now check once more with the bookUrl without the page number
					if (!bookCache.contains(bookUrl))
					{
						ArchiveBookManager archiveBookProcessor = new ArchiveBookManager();
						try
						{
							// If processing returns false, nothing is cached and the lookup below
							// yields null.
							if (archiveBookProcessor.processArchiveBook(bookUrl, bookTempFolder, false, false))
							{
								bookDetails = archiveBookProcessor.getBookProperties();
								bookDetails.put("bookSrcUrl", ArchiveBookManager.getBookDetailsUrl(bookUrl));
								bookCache.put(bookUrl, bookDetails);
							}
						}
						catch (Exception e)
						{
							// Just rethrow exception upwards to take advantage of existing global exception handler
							throw e;
						}
					}
				}
				else
				{
					bookDetails = BookManager.getLunaBookDetails(bookUrl);
					if (bookDetails != null)
					{
						bookDetails.put("pageUrlPrefix", bookUrl);
						bookDetails.put("bookSrcUrl", bookUrl);

						if (bookDetails.containsKey("files"))
						{
							List files = (List) bookDetails.get("files");
							if (files != null && files.size() > 0)
							{
								String downloadUrl = null;
								// Iterate backwards: default to the last file, but prefer the earliest PDF in the list
								for (int i = files.size() - 1; i >= 0; i--)
								{
									if (downloadUrl == null)
									{
										// Example: files [a.pdf, b.txt, c.pdf] give a.pdf, while
										// [a.txt, b.txt] give b.txt.
										downloadUrl = bookUrl + "&bookFile=" + (String) files.get(i);
									}
									else if (((String) files.get(i)).toLowerCase().endsWith(".pdf"))
									{
										downloadUrl = bookUrl + "&bookFile=" + (String) files.get(i);
									}
								}

								if (downloadUrl != null)
								{
									bookDetails.put("downloadBookUrl", downloadUrl);
								}
							}
						}

						bookCache.put(bookUrl, bookDetails);
					}
				}
			}
		}

		// The result is always read back from the cache, even right after it was built, so a cache
		// miss returns null.
		bookDetails = ((HashMap<String, Object>) bookCache.get(bookUrl));

		return bookDetails;
	}
}
