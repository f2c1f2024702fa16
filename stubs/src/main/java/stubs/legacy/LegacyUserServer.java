// Stand-in for the legacy image/user server, which cannot be had: it speaks the socket protocol of
// com.talrabex.insight.server.InsightUserClient and InsightSmartClient (command codes in InsightUserServicerCommands)
// on loopback, port 2840 by default, over the data of LegacyStore and LegacyDataFolder.
package stubs.legacy;

import com.talrabex.insight.server.CollectionKey;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.ImageGroupFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightResourceBundle;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.InsightUserServicerCommands;
import com.talrabex.insight.server.InsightVersion;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.io.InsightPkgRemoverOutputStream;
import com.talrabex.insight.server.io.InsightPkgSetterInputStream;
import com.talrabex.insight.server.presentation.ImageSeries;
import com.talrabex.insight.core.util.BaseResourceBundle;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The legacy image/user server stand-in: one thread per connection reads an int command and its arguments and
 * writes the reply, until command 0 or the end of the stream. A session that asked for the server version (23)
 * gets the arguments and replies of the newest protocol (5.10.14), any other the oldest ones, as the client
 * decides from the version it read. Besides the client's entity types (0 user, 1 group, 2 share), commands 41,
 * 42 and 49 take type 3, a presentation: [userGroup, codeKey, Integer folderID, igfName, ImageSeries] (42: the
 * presentation name in place of the ImageSeries).
 * <p>
 * Usage: <code>java stubs.legacy.LegacyUserServer [host [port]]</code>; system properties legacy.host, legacy.port,
 * legacy.dir (data folder, default data/legacy), legacy.media, legacy.mediaBaseUrl, legacy.store (file the data
 * is saved to after each change, e.g. data/legacy/store.ser; unset keeps it in memory).
 */
public class LegacyUserServer implements InsightUserServicerCommands, Runnable {

	private static final Logger log = Logger.getLogger(LegacyUserServer.class);

	/** The stand-in's own entity type for presentations in commands 41, 42 and 49. */
	public static final int TYPE_PRESENTATION = 3;

	private static final InsightVersion VERSION = new InsightVersion();

	private static final Set<Integer> CHANGING = new TreeSet<Integer>(Arrays.asList(CMD_SAVE_IMAGE_GROUP_FILE,
			CMD_DELETE_IMAGE_GROUP_FILE, CMD_SET_USER_SHARE_RIGHTS, CMD_ADD_USER_TO_GROUP, CMD_ADD_USER_TO_SHARE,
			CMD_REMOVE_USER_FROM_GROUP, CMD_REMOVE_USER_FROM_SHARE, CMD_ADD_AUTHORIZATION_ENTITY,
			CMD_REMOVE_AUTHORIZATION_ENTITY, CMD_ADD_COLLECTION, CMD_ADD_COLLECTION_TO_GROUP, CMD_SAVE_AUTHORIZATION_ENTITY,
			CMD_CREATE_SHARE_SUBFOLDER, CMD_DELETE_SHARE_SUBFOLDER, CMD_DELETE_COLLECTION));

	private final ServerSocket serverSocket;
	private final LegacyStore store;
	private final File storeFile;
	private final LegacyDataFolder data;

	/** Binds the server socket; {@link #run()} (or {@link #start()}) accepts the connections. */
	public LegacyUserServer(String host, int port, LegacyStore store, File storeFile, LegacyDataFolder data) throws IOException {
		this.serverSocket = new ServerSocket();
		this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		this.store = store;
		this.storeFile = storeFile;
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		String host = args.length > 0 ? args[0] : System.getProperty("legacy.host", "127.0.0.1");
		int port = Integer.parseInt(args.length > 1 ? args[1]
				: System.getProperty("legacy.port", String.valueOf(InsightUserClient.DEFAULT_PORT_NUMBER)));
		File dir = new File(System.getProperty("legacy.dir", "data/legacy"));
		String media = System.getProperty("legacy.media");
		String storePath = System.getProperty("legacy.store");
		File storeFile = storePath == null || storePath.isEmpty() ? null : new File(storePath);
		LegacyUserServer server = new LegacyUserServer(host, port, LegacyStore.load(storeFile), storeFile, new LegacyDataFolder(
				dir, media == null ? null : new File(media), System.getProperty("legacy.mediaBaseUrl")));
		log.info("Legacy image/user server stand-in listening on " + host + ":" + port + ", data in " + dir.getAbsolutePath());
		server.run();
	}

	/** Accepts connections in a daemon thread. */
	public LegacyUserServer start() {
		Thread t = new Thread(this, "legacy-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "legacy-session-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log.warn("Accept failed", e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			ObjectOutputStream out = InsightPkgRemoverOutputStream.getInstance(socket.getOutputStream());
			ObjectInputStream in = new InsightPkgSetterInputStream(socket.getInputStream());
			Session session = new Session(in, out);
			while (true) {
				int command = in.readInt();
				if (command == CMD_CLOSE_CONNECTION) {
					break;
				}
				if (!session.handle(command)) {
					log.warn("Unknown command " + command + ", closing the connection");
					break;
				}
				out.reset();
				out.flush();
				if (storeFile != null && CHANGING.contains(command)) {
					store.save(storeFile);
				}
			}
		} catch (EOFException e) {
			// the client went away
		} catch (Exception e) {
			log.warn("Session ended: " + e, e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}

	/** One connection: its streams and the server version the client knows of. */
	private class Session {
		private final ObjectInputStream in;
		private final ObjectOutputStream out;
		private InsightVersion known;

		Session(ObjectInputStream in, ObjectOutputStream out) {
			this.in = in;
			this.out = out;
		}

		private boolean at(int major, int minor, int revision) {
			return InsightVersion.compareVersions(known, new InsightVersion(major, minor, revision), 7);
		}

		private String str() throws IOException, ClassNotFoundException {
			Object o = in.readObject();
			return o == null ? null : o.toString();
		}

		private int folder() throws IOException {
			return at(5, 10, 0) ? in.readInt() : 0;
		}

		/** Answers one command; false if it is unknown. */
		boolean handle(int command) throws IOException, ClassNotFoundException {
			log.debug("Command " + command);
			switch (command) {
			case CMD_GET_IMAGE_GROUP_FILE_LIST: {
				String ug = str(), ck = str();
				int folder = folder();
				out.writeObject(new Vector<String>(store.igfNames(ug, ck, folder)));
				if (at(4, 0, 1)) {
					out.writeObject(store.presentationNames(ug, ck, folder));
				}
				return true;
			}
			case CMD_GET_IMAGE_GROUP_FILE: {
				String ug = str(), ck = str();
				int folder = folder();
				out.writeObject(store.igf(ug, ck, folder, str()));
				return true;
			}
			case CMD_SAVE_IMAGE_GROUP_FILE: {
				String ug = str(), ck = str();
				int folder = folder();
				ImageGroupFile igf = (ImageGroupFile) in.readObject();
				out.writeBoolean(store.saveIgf(ug, ck, folder, igf, in.readBoolean()));
				return true;
			}
			case CMD_DELETE_IMAGE_GROUP_FILE: {
				String user = str(), pwd = str(), ug = str(), ck = str();
				int folder = folder();
				String name = str();
				boolean deletePriv = in.readBoolean();
				out.writeBoolean(deletePriv && store.authenticate(user, pwd) && store.removeIgf(ug, ck, folder, name));
				return true;
			}
			case CMD_GET_USER_GROUP_LIST: {
				String profile = Integer.toString(in.readInt());
				Vector<String> groups = new Vector<String>();
				for (String g : store.keys(LegacyStore.TYPE_USER_GROUP)) {
					Object p = store.property(LegacyStore.TYPE_USER_GROUP, g, "profileID");
					if (p != null && profile.equals(p.toString())) {
						groups.add(g);
					}
				}
				out.writeObject(groups);
				return true;
			}
			case CMD_DOES_IMAGE_GROUP_FILE_EXIST: {
				String ug = str(), ck = str(), name = str();
				out.writeBoolean(store.igf(ug, ck, folder(), name) != null);
				return true;
			}
			case CMD_GET_AVAILABLE_COLLECTIONS_OLD:
			case CMD_GET_AVAILABLE_COLLECTIONS:
			case CMD_GET_AVAILABLE_MEDE_COLLECTIONS_OLD:
			case CMD_GET_AVAILABLE_MEDE_COLLECTIONS: {
				// the stand-in does not tell MEDE collections apart: both lists are the user's groups' collections
				String user = str(), pwd = str();
				List<TrinityCollectionInfo> list = store.authenticate(user, pwd) ? store.collectionsOfGroups(store.groupsOfUser(user))
						: new ArrayList<TrinityCollectionInfo>();
				out.writeObject(new Vector<TrinityCollectionInfo>(list));
				out.writeBoolean(data.assumeSynchronizedFieldStandards());
				return true;
			}
			case CMD_GET_AVAILABLE_COLLECTIONS_LANGUAGES:
				out.writeObject(data.languages());
				return true;
			case CMD_GET_INSIGHT_RESOURCE_BUNDLE: {
				File f = data.bundle("insight", str(), str());
				int version = in.readInt();
				boolean update = f.isFile() && LegacyDataFolder.version(f) > version;
				out.writeBoolean(update);
				if (update) {
					out.writeObject(new InsightResourceBundle(LegacyDataFolder.version(f), LegacyDataFolder.texts(f)));
				}
				return true;
			}
			case CMD_GET_BASE_RESOURCE_BUNDLE: {
				File f = data.bundle(str(), str(), str());
				int version = in.readInt();
				boolean update = f.isFile() && LegacyDataFolder.version(f) > version;
				out.writeBoolean(update);
				if (update) {
					out.writeObject(new BaseResourceBundle(LegacyDataFolder.version(f), LegacyDataFolder.texts(f)));
				}
				return true;
			}
			case CMD_GET_LOCALE_BUNDLE: {
				File f = data.bundle(str(), str(), str());
				out.writeBoolean(f.isFile());
				if (f.isFile()) {
					byte[] bytes = LegacyDataFolder.bytes(f);
					out.writeInt(bytes.length);
					out.write(bytes);
				}
				return true;
			}
			case CMD_GET_DEFAULT_BG_URL:
				out.writeObject(data.background());
				return true;
			case CMD_GET_DEFAULT_FUZZY_HELP_MESSAGE:
				out.writeObject(data.fuzzyHelpMessage());
				return true;
			case CMD_GET_INSIGHT_USER: {
				String user = str();
				out.writeObject(store.exists(LegacyStore.TYPE_USER, user) ? new InsightUser(user) : null);
				return true;
			}
			case CMD_GET_COLLECTIONS_BY_USER_GROUPS: {
				String user = str(), named = str();
				in.readBoolean(); // MEDE only: no different list here
				Set<String> groups = new LinkedHashSet<String>(store.groupsOfUser(user));
				for (String g : (named == null ? "" : named).split("[,;|]")) {
					if (!g.trim().isEmpty()) {
						groups.add(g.trim());
					}
				}
				out.writeObject(new Vector<TrinityCollectionInfo>(store.collectionsOfGroups(groups)));
				out.writeBoolean(data.assumeSynchronizedFieldStandards());
				if (at(5, 10, 13)) {
					out.writeObject(store.sharesOfUser(user));
				}
				return true;
			}
			case CMD_GET_INSIGHT_SECURITY_SETTINGS:
				out.writeObject(data.securitySettings());
				return true;
			case CMD_GET_SERVER_VERSION:
				known = VERSION;
				out.writeObject(VERSION);
				return true;
			case CMD_SET_CLIENT_VERSION:
				log.debug("Client version " + in.readObject());
				return true;
			case CMD_GET_PRESENTATION_NAMES: {
				String ug = str(), ck = str();
				int folder = folder();
				out.writeObject(store.presentationNames(ug, ck, folder, str()));
				return true;
			}
			case CMD_GET_PRESENTATION: {
				String ug = str(), ck = str();
				int folder = folder();
				String igf = str();
				out.writeObject(store.presentation(ug, ck, folder, igf, str()));
				return true;
			}
			case CMD_GET_USER_GROUP_KEY_LIST:
				out.writeObject(store.keys(LegacyStore.TYPE_USER_GROUP));
				return true;
			case CMD_GET_SHARE_KEY_LIST:
				out.writeObject(store.keys(LegacyStore.TYPE_SHARE));
				return true;
			case CMD_GET_USER_KEY_LIST:
				out.writeObject(store.keys(LegacyStore.TYPE_USER));
				return true;
			case CMD_GET_USER_GROUPS_AND_SHARES_FOR_USER: {
				String user = str();
				boolean exists = store.exists(LegacyStore.TYPE_USER, user);
				out.writeObject(exists ? store.groupsOfUser(user) : null);
				out.writeObject(exists ? store.sharesOfUser(user) : null);
				return true;
			}
			case CMD_GET_USER_KEY_LIST_BY_GROUP:
				out.writeObject(store.usersOfGroup(str()));
				return true;
			case CMD_GET_USER_KEY_LIST_BY_SHARE:
				out.writeObject(store.usersOfShare(str()));
				return true;
			case CMD_SET_USER_SHARE_RIGHTS:
			case CMD_ADD_USER_TO_SHARE: {
				String user = str(), share = str();
				boolean[] rights = { in.readBoolean(), in.readBoolean(), in.readBoolean() };
				out.writeBoolean(store.setShareRights(user, share, rights, command == CMD_ADD_USER_TO_SHARE));
				return true;
			}
			case CMD_ADD_USER_TO_GROUP:
				out.writeBoolean(store.addUserToGroup(str(), str()));
				return true;
			case CMD_REMOVE_USER_FROM_GROUP:
				out.writeBoolean(store.removeUserFromGroup(str(), str()));
				return true;
			case CMD_REMOVE_USER_FROM_SHARE:
				out.writeBoolean(store.removeUserFromShare(str(), str()));
				return true;
			case CMD_ADD_AUTHORIZATION_ENTITY:
			case CMD_SAVE_AUTHORIZATION_ENTITY:
			case CMD_REMOVE_AUTHORIZATION_ENTITY: {
				int type = in.readInt();
				out.writeBoolean(entity(command, type, in.readObject()));
				return true;
			}
			case CMD_GET_AUTHORIZATION_ENTITY_INFO: {
				int type = in.readInt();
				out.writeObject(store.entityInfo(type, str()));
				return true;
			}
			case CMD_GET_MASTER_SERVER_LIST: {
				InsightUser user = (InsightUser) in.readObject();
				Set<String> servers = new TreeSet<String>();
				if (user != null) {
					for (TrinityCollectionInfo tci : store.collectionsOfGroups(store.groupsOfUser(user.getUsername()))) {
						servers.add(tci.getServerAddress() + ":" + tci.getServerPort());
					}
				}
				out.writeObject(new ArrayList<String>(servers));
				return true;
			}
			case CMD_AUTHENTICATE_USERNAME_AND_PASSWORD:
				out.writeBoolean(store.authenticate(str(), str()));
				return true;
			case CMD_ADD_COLLECTION: {
				TrinityCollectionInfo tci = (TrinityCollectionInfo) in.readObject();
				boolean ok = tci != null && tci.getCollectionKey() != null;
				out.writeBoolean(ok);
				if (ok) {
					int id = store.addCollection(tci);
					if (at(5, 10, 14)) {
						out.writeInt(id);
					}
				}
				return true;
			}
			case CMD_DELETE_COLLECTION: {
				TrinityCollectionInfo tci = (TrinityCollectionInfo) in.readObject();
				out.writeBoolean(tci != null && store.removeCollection(tci.getCollectionKey().toString()));
				return true;
			}
			case CMD_ADD_COLLECTION_TO_GROUP: {
				CollectionKey key = (CollectionKey) in.readObject();
				String address = str();
				int port = in.readInt();
				String group = str();
				out.writeBoolean(store.addCollectionToGroup(new TrinityCollectionInfo(key, key.toString(), address, port), group));
				return true;
			}
			case CMD_GET_SHARE_SUBFOLDER_LIST: {
				String share = str();
				out.writeObject(store.subfolders(share, in.readInt()));
				return true;
			}
			case CMD_CREATE_SHARE_SUBFOLDER: {
				String share = str(), user = str();
				int parent = in.readInt();
				String name = str();
				out.writeBoolean(store.createFolder(share, user, parent, name, in.readInt() != 0));
				return true;
			}
			case CMD_DELETE_SHARE_SUBFOLDER: {
				String share = str();
				int folder = in.readInt();
				out.writeBoolean(store.deleteFolder(share, folder, in.readBoolean()));
				return true;
			}
			case CMD_GET_SHARE_TREE:
				out.writeObject(store.tree(str(), str(), 0));
				return true;
			case CMD_GET_SHARE_GROUP_COUNT:
				out.writeInt(store.igfCount(str(), str()));
				return true;
			case CMD_GET_IMAGE_FILES: {
				TrinityCollectionInfo tci = (TrinityCollectionInfo) in.readObject();
				out.writeObject(data.imageFiles(tci.getCollectionKey(), in.readLong()));
				return true;
			}
			case CMD_GET_IMAGE_FILES_FOR_MEDIA_IDS: {
				TrinityCollectionInfo tci = (TrinityCollectionInfo) in.readObject();
				Vector<ImageInGroup> media = new Vector<ImageInGroup>();
				for (Object id : (Vector<?>) in.readObject()) {
					Vector<ImageFile> files = data.imageFiles(tci.getCollectionKey(), ((Number) id).longValue());
					if (!files.isEmpty()) {
						media.add(new ImageInGroup(((Number) id).longValue(), files));
					}
				}
				out.writeObject(media);
				return true;
			}
			default:
				return false;
			}
		}

		/**
		 * Adds (41), saves (49) or removes (42) an entity. Users, groups and shares come as their key, an
		 * InsightUser or a list [key, Map of properties] ("password" is stored as its digest).
		 */
		private boolean entity(int command, int type, Object value) {
			if (type == TYPE_PRESENTATION) {
				List<?> p = value instanceof List ? (List<?>) value : null;
				if (p == null || p.size() < 5 || !(p.get(2) instanceof Number)) {
					return false;
				}
				String ug = String.valueOf(p.get(0)), ck = String.valueOf(p.get(1)), igf = String.valueOf(p.get(3));
				int folder = ((Number) p.get(2)).intValue();
				Object pres = p.get(4);
				if (command == CMD_REMOVE_AUTHORIZATION_ENTITY) {
					String name = pres instanceof ImageSeries ? ((ImageSeries) pres).getName() : String.valueOf(pres);
					return store.removePresentation(ug, ck, folder, igf, name);
				}
				return pres instanceof ImageSeries
						&& store.putPresentation(ug, ck, folder, igf, (ImageSeries) pres, command == CMD_SAVE_AUTHORIZATION_ENTITY);
			}
			String key = null;
			Map<?, ?> props = null;
			if (value instanceof InsightUser) {
				key = ((InsightUser) value).getUsername();
			} else if (value instanceof List && !((List<?>) value).isEmpty()) {
				List<?> l = (List<?>) value;
				key = String.valueOf(l.get(0));
				props = l.size() > 1 && l.get(1) instanceof Map ? (Map<?, ?>) l.get(1) : null;
			} else if (value != null) {
				key = value.toString();
			}
			if (command == CMD_REMOVE_AUTHORIZATION_ENTITY) {
				return store.removeEntity(type, key);
			}
			return store.putEntity(type, key, props, command == CMD_SAVE_AUTHORIZATION_ENTITY);
		}
	}
}
