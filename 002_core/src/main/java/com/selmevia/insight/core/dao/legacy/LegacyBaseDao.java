package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.CollectionKey;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.search.facet.W4Facets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the DAOs of legacy collections: the shared database (through JdbcBaseDao), the library
 * media of the shared Solr core, and the legacy image server the collections' media files are asked
 * of.
 */
public abstract class LegacyBaseDao extends JdbcBaseDao {

	/** The port the legacy server listens on unless another is set. */
	public static final int DEFAULT_SERVER_PORT = InsightUserClient.DEFAULT_PORT_NUMBER;

	protected LunaMediaDAO<W4Facets, String> solrMediaDAO;

	/**
	 * Non-empty by default, so a collection's own address is used only once this is set to empty
	 * or null.
	 */
	private String serverAddress = "127.0.0.1";

	private int serverPort = DEFAULT_SERVER_PORT;

	/**
	 * One client per address:port, reused by every collection on the same server.
	 */
	private final Map<String, InsightSmartClient> clients = new ConcurrentHashMap<String, InsightSmartClient>();

	public void setSolrMediaDAO(LunaMediaDAO<W4Facets, String> solrMediaDAO) {
		this.solrMediaDAO = solrMediaDAO;
	}

	/**
	 * The host of the legacy server; when it is empty, the server the collection names is used.
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * The port of the legacy server; when it is zero or less, the collection's port is used.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the client of the legacy server that holds the collection's media files.
	 */
	protected InsightSmartClient getInsightSmartClient(MediaCollection mc) {
		String address = getServerAddress(mc);
		int port = getServerPort(mc);
		String key = address + ":" + port;
		InsightSmartClient client = clients.get(key);
		// Concurrent callers may each build a client; the last put is the one kept.
		if (client == null) {
			client = new InsightSmartClient(address, port);
			clients.put(key, client);
		}
		return client;
	}

	/**
	 * @return the collection as the legacy server knows it: its key (institution, collection and
	 *         virtual collection ids), name and server.
	 */
	protected TrinityCollectionInfo constructCollectionInfo(MediaCollection mc) {
		CollectionKey key = new CollectionKey(mc.getInstitutionId(), mc.getCollectionId(), mc.getVcId());
		// Uses the same address and port resolution as getInsightSmartClient, so this info names
		// the server the client talks to.
		return new TrinityCollectionInfo(key, mc.getCollectionName(), getServerAddress(mc), getServerPort(mc));
	}

	private String getServerAddress(MediaCollection mc) {
		// Order: the configured address if set; otherwise the collection's if set; otherwise the
		// configured value as it is.
		if (StringUtils.isNotEmpty(serverAddress) || mc == null || StringUtils.isEmpty(mc.getServerAddress())) {
			return serverAddress;
		}
		return mc.getServerAddress();
	}

	private int getServerPort(MediaCollection mc) {
		// Order: a configured port above 0; otherwise the collection's if above 0; otherwise
		// DEFAULT_SERVER_PORT. Example: configured 0, collection 0 gives DEFAULT_SERVER_PORT.
		if (serverPort > 0 || mc == null || mc.getServerPort() <= 0) {
			return serverPort > 0 ? serverPort : DEFAULT_SERVER_PORT;
		}
		return mc.getServerPort();
	}
}
