// Stand-in for the legacy image/user server: the data the stand-in keeps, changed by the
// commands sent to it and optionally saved to a file (system property legacy.store, e.g. data/legacy/store.ser).
package stubs.legacy;

import com.talrabex.insight.server.ImageGroupFile;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.presentation.ImageSeries;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The legacy server's users, user groups and shares (with their properties and memberships), collections,
 * image group files with their presentations, and share folders.
 */
public class LegacyStore implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Entity types of the authorization commands (0 user, 1 user group, 2 share as the client numbers them). */
	public static final int TYPE_USER = InsightUserClient.TYPE_USER;
	public static final int TYPE_USER_GROUP = InsightUserClient.TYPE_USER_GROUP;
	public static final int TYPE_SHARE = InsightUserClient.TYPE_SHARE;

	/** Entity property holding the SHA-256 digest of a user's password (never sent back). */
	public static final String PASSWORD = "password";

	private static final char SEP = '\u0000';

	/** Users, groups and shares: key -> properties. */
	private final List<TreeMap<String, Hashtable<String, Object>>> entities = new ArrayList<TreeMap<String, Hashtable<String, Object>>>();

	/** Group -> user keys. */
	private final TreeMap<String, TreeSet<String>> groupUsers = new TreeMap<String, TreeSet<String>>();

	/** Share -> user key -> rights (write, delete, create). */
	private final TreeMap<String, TreeMap<String, boolean[]>> shareUsers = new TreeMap<String, TreeMap<String, boolean[]>>();

	/** Group -> collection keys. */
	private final TreeMap<String, TreeSet<String>> groupCollections = new TreeMap<String, TreeSet<String>>();

	private final TreeMap<String, TrinityCollectionInfo> collections = new TreeMap<String, TrinityCollectionInfo>();

	/** Place (userGroup, codeKey, folder) + IGF name -> IGF. */
	private final TreeMap<String, ImageGroupFile> igfs = new TreeMap<String, ImageGroupFile>();

	/** Place + IGF name + presentation name -> presentation. */
	private final TreeMap<String, ImageSeries> presentations = new TreeMap<String, ImageSeries>();

	/** Share folders by id (0 is each share's root and is not stored). */
	private final TreeMap<Integer, Folder> folders = new TreeMap<Integer, Folder>();

	private int nextServerId = 1;

	private int nextFolderId = 1;

	/** One subfolder of a share. */
	static class Folder implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		final String share;
		final int parent;
		final String name;
		final String owner;
		final boolean isPrivate;

		Folder(int id, String share, int parent, String name, String owner, boolean isPrivate) {
			this.id = id;
			this.share = share;
			this.parent = parent;
			this.name = name;
			this.owner = owner;
			this.isPrivate = isPrivate;
		}
	}

	public LegacyStore() {
		for (int i = TYPE_USER; i <= TYPE_SHARE; i++) {
			entities.add(new TreeMap<String, Hashtable<String, Object>>());
		}
	}

	/** Reads the store saved in the file, or returns an empty one if there is no such file. */
	public static LegacyStore load(File file) throws IOException {
		if (file == null || !file.isFile()) {
			return new LegacyStore();
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (LegacyStore) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Not a legacy store: " + file, e);
		} finally {
			in.close();
		}
	}

	/** Writes the store to the file (through a temporary file, so a crash leaves the old one). */
	public synchronized void save(File file) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		File tmp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
			throw new IOException("Cannot replace " + file);
		}
	}

	public static String digest(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- users, groups and shares

	private TreeMap<String, Hashtable<String, Object>> entities(int type) {
		return (type >= TYPE_USER && type <= TYPE_SHARE) ? entities.get(type) : null;
	}

	public synchronized boolean exists(int type, String key) {
		return key != null && entities(type) != null && entities(type).containsKey(key);
	}

	public synchronized List<String> keys(int type) {
		return entities(type) == null ? new ArrayList<String>() : new ArrayList<String>(entities(type).keySet());
	}

	/**
	 * Adds (when <code>replace</code> is false, only if it is new) or replaces the properties of an entity. A
	 * "password" property is stored as its digest; when it is missing, a stored password is kept.
	 */
	public synchronized boolean putEntity(int type, String key, Map<?, ?> properties, boolean replace) {
		TreeMap<String, Hashtable<String, Object>> map = entities(type);
		if (map == null || key == null || (!replace && map.containsKey(key))) {
			return false;
		}
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		Hashtable<String, Object> old = map.get(key);
		if (old != null && old.containsKey(PASSWORD)) {
			props.put(PASSWORD, old.get(PASSWORD));
		}
		if (properties != null) {
			for (Map.Entry<?, ?> e : properties.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					props.put(e.getKey().toString(), PASSWORD.equals(e.getKey()) ? digest(e.getValue().toString()) : e.getValue());
				}
			}
		}
		map.put(key, props);
		return true;
	}

	/** Removes an entity and its memberships. */
	public synchronized boolean removeEntity(int type, String key) {
		TreeMap<String, Hashtable<String, Object>> map = entities(type);
		if (map == null || map.remove(key) == null) {
			return false;
		}
		if (type == TYPE_USER) {
			for (TreeSet<String> users : groupUsers.values()) {
				users.remove(key);
			}
			for (TreeMap<String, boolean[]> users : shareUsers.values()) {
				users.remove(key);
			}
		} else if (type == TYPE_USER_GROUP) {
			groupUsers.remove(key);
			groupCollections.remove(key);
		} else {
			shareUsers.remove(key);
		}
		return true;
	}

	/** The entity's key and properties (without the password digest), or an empty list if unknown. */
	public synchronized List<Object> entityInfo(int type, String key) {
		List<Object> info = new ArrayList<Object>();
		if (exists(type, key)) {
			Hashtable<String, Object> props = new Hashtable<String, Object>(entities(type).get(key));
			props.remove(PASSWORD);
			info.add(key);
			info.add(props);
		}
		return info;
	}

	public synchronized Object property(int type, String key, String name) {
		return exists(type, key) ? entities(type).get(key).get(name) : null;
	}

	public synchronized boolean authenticate(String user, String password) {
		Object stored = property(TYPE_USER, user, PASSWORD);
		return stored != null && password != null && stored.equals(digest(password));
	}

	public synchronized boolean addUserToGroup(String user, String group) {
		if (!exists(TYPE_USER, user) || !exists(TYPE_USER_GROUP, group)) {
			return false;
		}
		TreeSet<String> users = groupUsers.get(group);
		if (users == null) {
			groupUsers.put(group, users = new TreeSet<String>());
		}
		return users.add(user);
	}

	public synchronized boolean removeUserFromGroup(String user, String group) {
		return groupUsers.containsKey(group) && groupUsers.get(group).remove(user);
	}

	/** Adds a user to a share (<code>add</code>) or changes the rights of a member (not <code>add</code>). */
	public synchronized boolean setShareRights(String user, String share, boolean[] rights, boolean add) {
		if (!exists(TYPE_USER, user) || !exists(TYPE_SHARE, share)) {
			return false;
		}
		TreeMap<String, boolean[]> users = shareUsers.get(share);
		if (users == null) {
			shareUsers.put(share, users = new TreeMap<String, boolean[]>());
		}
		if (add == users.containsKey(user)) {
			return false;
		}
		users.put(user, rights);
		return true;
	}

	public synchronized boolean removeUserFromShare(String user, String share) {
		return shareUsers.containsKey(share) && shareUsers.get(share).remove(user) != null;
	}

	public synchronized List<String> usersOfGroup(String group) {
		return groupUsers.containsKey(group) ? new ArrayList<String>(groupUsers.get(group)) : new ArrayList<String>();
	}

	public synchronized List<String> usersOfShare(String share) {
		return shareUsers.containsKey(share) ? new ArrayList<String>(shareUsers.get(share).keySet()) : new ArrayList<String>();
	}

	public synchronized List<String> groupsOfUser(String user) {
		List<String> groups = new ArrayList<String>();
		for (Map.Entry<String, TreeSet<String>> e : groupUsers.entrySet()) {
			if (e.getValue().contains(user)) {
				groups.add(e.getKey());
			}
		}
		return groups;
	}

	public synchronized List<String> sharesOfUser(String user) {
		List<String> shares = new ArrayList<String>();
		for (Map.Entry<String, TreeMap<String, boolean[]>> e : shareUsers.entrySet()) {
			if (e.getValue().containsKey(user)) {
				shares.add(e.getKey());
			}
		}
		return shares;
	}

	// ---- collections

	/** Adds or replaces a collection; returns the id the server gave it. */
	public synchronized int addCollection(TrinityCollectionInfo tci) {
		TrinityCollectionInfo old = collections.get(tci.getCollectionKey().toString());
		tci.setServerID(old != null ? old.getServerID() : nextServerId++);
		collections.put(tci.getCollectionKey().toString(), tci);
		return tci.getServerID();
	}

	public synchronized boolean removeCollection(String key) {
		for (TreeSet<String> keys : groupCollections.values()) {
			keys.remove(key);
		}
		return collections.remove(key) != null;
	}

	/** Gives a group a collection, registering the collection (named by its key) if it is new. */
	public synchronized boolean addCollectionToGroup(TrinityCollectionInfo tci, String group) {
		if (!exists(TYPE_USER_GROUP, group)) {
			return false;
		}
		String key = tci.getCollectionKey().toString();
		if (!collections.containsKey(key)) {
			addCollection(tci);
		}
		TreeSet<String> keys = groupCollections.get(group);
		if (keys == null) {
			groupCollections.put(group, keys = new TreeSet<String>());
		}
		keys.add(key);
		return true;
	}

	/** The collections of the given groups (unknown groups are skipped), each once. */
	public synchronized List<TrinityCollectionInfo> collectionsOfGroups(Iterable<String> groups) {
		TreeMap<String, TrinityCollectionInfo> found = new TreeMap<String, TrinityCollectionInfo>();
		for (String group : groups) {
			if (groupCollections.containsKey(group)) {
				for (String key : groupCollections.get(group)) {
					found.put(key, collections.get(key));
				}
			}
		}
		return new ArrayList<TrinityCollectionInfo>(found.values());
	}

	// ---- image group files and presentations

	private static String place(String userGroup, String codeKey, int folder) {
		return userGroup + SEP + codeKey + SEP + folder + SEP;
	}

	private static <V> SortedMap<String, V> under(TreeMap<String, V> map, String prefix) {
		return map.subMap(prefix, prefix + '\uffff');
	}

	public synchronized List<String> igfNames(String userGroup, String codeKey, int folder) {
		List<String> names = new ArrayList<String>();
		String prefix = place(userGroup, codeKey, folder);
		for (String key : under(igfs, prefix).keySet()) {
			names.add(key.substring(prefix.length()));
		}
		return names;
	}

	public synchronized ImageGroupFile igf(String userGroup, String codeKey, int folder, String name) {
		return igfs.get(place(userGroup, codeKey, folder) + name);
	}

	/** Saves an IGF; replacing one of the same name needs the delete privilege. */
	public synchronized boolean saveIgf(String userGroup, String codeKey, int folder, ImageGroupFile igf, boolean deletePriv) {
		String key = place(userGroup, codeKey, folder) + igf.getName();
		if (igf.getName() == null || (igfs.containsKey(key) && !deletePriv)) {
			return false;
		}
		igfs.put(key, igf);
		return true;
	}

	/** Removes an IGF and its presentations. */
	public synchronized boolean removeIgf(String userGroup, String codeKey, int folder, String name) {
		String key = place(userGroup, codeKey, folder) + name;
		under(presentations, key + SEP).clear();
		return igfs.remove(key) != null;
	}

	/** IGF name -> presentation names, for the IGFs of one place. */
	public synchronized Hashtable<String, List<String>> presentationNames(String userGroup, String codeKey, int folder) {
		Hashtable<String, List<String>> names = new Hashtable<String, List<String>>();
		for (String igf : igfNames(userGroup, codeKey, folder)) {
			names.put(igf, presentationNames(userGroup, codeKey, folder, igf));
		}
		return names;
	}

	public synchronized List<String> presentationNames(String userGroup, String codeKey, int folder, String igf) {
		List<String> names = new ArrayList<String>();
		String prefix = place(userGroup, codeKey, folder) + igf + SEP;
		for (String key : under(presentations, prefix).keySet()) {
			names.add(key.substring(prefix.length()));
		}
		return names;
	}

	public synchronized ImageSeries presentation(String userGroup, String codeKey, int folder, String igf, String name) {
		return presentations.get(place(userGroup, codeKey, folder) + igf + SEP + name);
	}

	/** Stores a presentation with an existing IGF (replacing one of the same name only if asked to). */
	public synchronized boolean putPresentation(String userGroup, String codeKey, int folder, String igf, ImageSeries pres,
			boolean replace) {
		String key = place(userGroup, codeKey, folder) + igf + SEP + pres.getName();
		if (pres.getName() == null || igf(userGroup, codeKey, folder, igf) == null || (!replace && presentations.containsKey(key))) {
			return false;
		}
		presentations.put(key, pres);
		return true;
	}

	public synchronized boolean removePresentation(String userGroup, String codeKey, int folder, String igf, String name) {
		return presentations.remove(place(userGroup, codeKey, folder) + igf + SEP + name) != null;
	}

	/** The number of IGFs with the code key in all folders of the share. */
	public synchronized int igfCount(String share, String codeKey) {
		int count = igfNames(share, codeKey, 0).size();
		for (Folder f : folders.values()) {
			if (f.share.equals(share)) {
				count += igfNames(share, codeKey, f.id).size();
			}
		}
		return count;
	}

	// ---- share folders

	/** The subfolders of a folder, each as [Integer id, String name, String owner, Boolean private]. */
	public synchronized List<List<Object>> subfolders(String share, int parent) {
		List<List<Object>> list = new ArrayList<List<Object>>();
		for (Folder f : folders.values()) {
			if (f.share.equals(share) && f.parent == parent) {
				List<Object> row = new ArrayList<Object>();
				row.add(f.id);
				row.add(f.name);
				row.add(f.owner);
				row.add(f.isPrivate);
				list.add(row);
			}
		}
		return list;
	}

	private boolean isFolderOf(String share, int id) {
		return id == 0 || (folders.containsKey(id) && folders.get(id).share.equals(share));
	}

	public synchronized boolean createFolder(String share, String owner, int parent, String name, boolean isPrivate) {
		if (!exists(TYPE_SHARE, share) || name == null || !isFolderOf(share, parent)) {
			return false;
		}
		for (List<Object> row : subfolders(share, parent)) {
			if (name.equals(row.get(1))) {
				return false;
			}
		}
		int id = nextFolderId++;
		folders.put(id, new Folder(id, share, parent, name, owner, isPrivate));
		return true;
	}

	/** Deletes a subfolder; one holding IGFs or subfolders only when forced, and then with all it holds. */
	public synchronized boolean deleteFolder(String share, int id, boolean force) {
		if (id == 0 || !isFolderOf(share, id)) {
			return false;
		}
		List<String> held = new ArrayList<String>();
		for (String key : igfs.keySet()) {
			String[] parts = key.split(String.valueOf(SEP), -1);
			if (parts[0].equals(share) && parts[2].equals(Integer.toString(id))) {
				held.add(key);
			}
		}
		List<List<Object>> children = subfolders(share, id);
		if (!force && (!held.isEmpty() || !children.isEmpty())) {
			return false;
		}
		for (List<Object> child : children) {
			deleteFolder(share, (Integer) child.get(0), true);
		}
		for (String key : held) {
			under(presentations, key + SEP).clear();
			igfs.remove(key);
		}
		folders.remove(id);
		return true;
	}

	/**
	 * The share's tree from its root: the IGF names (with the code key) of a folder, then one list per
	 * subfolder holding its id, its name and then its own contents the same way.
	 */
	public synchronized List<Object> tree(String share, String codeKey, int folder) {
		List<Object> node = new ArrayList<Object>(igfNames(share, codeKey, folder));
		for (List<Object> row : subfolders(share, folder)) {
			List<Object> child = new ArrayList<Object>();
			child.add(row.get(0));
			child.add(row.get(1));
			child.addAll(tree(share, codeKey, (Integer) row.get(0)));
			node.add(child);
		}
		return node;
	}
}
